/*
 * Loads one named profile from the CLI JSON config and picks the credential source it describes,
 * then forwards every Provider call to that source. The constructor reads the file once: static
 * access and secret keys win, a login-session profile builds a ConsoleLoginRefreshProvider whose
 * cache lives beside the config file, and anything else throws. The static helpers for path
 * resolution, hashing, blank checks and typed string lookup are shared with the login provider.
 */
package com.volcengine.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.volcengine.ApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Function;

/**
 * Credentials from one profile of the CLI config file,
 * {@code {"current": ..., "profiles": {"name": {...}}}}. A profile with "access-key" and
 * "secret-key" gives static keys; one with "login-session" gives the console login's credentials,
 * cached under {@code <config dir>/login/cache} and refreshed through its "sts-endpoint", with
 * "proxy-url", "ca-file" and "insecure-skip-verify".
 */
public class CLIConfigCredentialProvider implements Provider {
    /**
     * Chosen once in the constructor; retrieve, isExpired and refresh only forward to it.
     */
    private final Provider delegate;

    public CLIConfigCredentialProvider(String profileName, String configPath) throws ApiException {
        Path path = resolveConfigPath(configPath, System::getenv);
        JsonObject profile;
        try {
            // A missing or non-object profiles member, or a profile entry that is not an object,
            // leaves profile null and ends in the not-found error below rather than an exception
            // here.
            JsonElement profiles = CLITokenCacheStore.readObject(path).get("profiles");
            JsonElement value = profiles != null && profiles.isJsonObject()
                    ? profiles.getAsJsonObject().get(profileName) : null;
            profile = value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        } catch (IOException e) {
            throw new ApiException("profile '" + profileName + "': cannot read config file " + path + ": "
                    + e.getMessage(), e, 0, null, null, null);
        }
        if (profile == null) {
            throw new ApiException("profile '" + profileName + "' not found in config file " + path);
        }
        String accessKey = string(profile, "access-key");
        String secretKey = string(profile, "secret-key");
        String loginSession = string(profile, "login-session");
        // Both keys must be non-empty strings; a profile holding only one of them falls through to
        // the login-session check.
        if (accessKey != null && secretKey != null) {
            delegate = new StaticCredentialProvider(accessKey, secretKey, string(profile, "session-token"));
        } else if (loginSession != null) {
            // Only a JSON boolean true enables skipping verification; a string such as "true" or a
            // number counts as false.
            JsonElement insecure = profile.get("insecure-skip-verify");
            StsHttpConfig httpConfig = new StsHttpConfig(string(profile, "proxy-url"), string(profile, "ca-file"),
                    insecure != null && insecure.isJsonPrimitive() && insecure.getAsJsonPrimitive().isBoolean()
                            && insecure.getAsBoolean());
            // For a config at /home/u/.volcengine/config.json the cache directory is
            // /home/u/.volcengine/login/cache; toAbsolutePath keeps getParent from returning null
            // for a bare relative file name.
            delegate = new ConsoleLoginRefreshProvider(loginSession,
                    path.toAbsolutePath().getParent().resolve("login").resolve("cache"),
                    string(profile, "sts-endpoint"), httpConfig);
        } else {
            throw new ApiException("profile '" + profileName + "' in config file " + path
                    + " holds no credentials");
        }
    }

    /**
     * A non-blank configPath is used as given; otherwise {@code <home>/.volcengine/config.json},
     * home being HOME when set and non-empty, else the user.home property.
     */
    static Path resolveConfigPath(String configPath, Function<String, String> getenv) {
        // A path of only spaces counts as absent, so whitespace never becomes a relative file
        // name.
        if (!isBlank(configPath)) {
            return Paths.get(configPath);
        }
        // getenv is a parameter, so the caller decides where HOME is looked up; an empty HOME is
        // treated like an unset one.
        String home = getenv.apply("HOME");
        if (isNullOrEmpty(home)) {
            home = System.getProperty("user.home");
        }
        return Paths.get(home, ".volcengine", "config.json");
    }

    /** The sso-session cache file name: the hex SHA-256 of startUrl and sessionName, plus ".json". */
    static String computeTokenCacheFileName(String startUrl, String sessionName) throws ApiException {
        if (isBlank(startUrl) || isBlank(sessionName)) {
            throw new ApiException("sso token cache needs a non-blank start URL and session name");
        }
        // The newline separator keeps pairs apart that would otherwise join to the same text, such
        // as start URL "ab" with session "c" versus "a" with "bc".
        return sha256Hex(startUrl + "\n" + sessionName) + ".json";
    }

    /** Lowercase hex SHA-256 of the UTF-8 text. */
    static String sha256Hex(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : digest) {
            // %02x keeps a leading zero, so each byte gives exactly two characters and the digest
            // 64 in all.
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A non-empty JSON string member, or null when absent, empty or of another type. */
    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Empty strings map to null like absent members, so callers test one null for both cases.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && !value.getAsString().isEmpty() ? value.getAsString() : null;
    }

    @Override
    public CredentialValue retrieve() throws ApiException {
        return delegate.retrieve();
    }

    @Override
    public boolean isExpired() {
        return delegate.isExpired();
    }

    @Override
    public void refresh() throws ApiException {
        delegate.refresh();
    }
}
