package com.volcengine.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.volcengine.ApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

/**
 * Default Java credential chain entry for the CLI config layer.
 *
 * <p>Profile precedence: explicit profile name &gt; {@code current} in the CLI config file &gt;
 * {@code VOLCENGINE_PROFILE} &gt; {@code VOLCSTACK_PROFILE} &gt; the default credential chain.</p>
 *
 * <p>If an explicitly requested profile is missing from the config file, this provider throws
 * instead of falling back to the default credential chain.</p>
 */
public class CLIOrDefaultCredentialProvider implements Provider {
    static final String PROFILE_ENV = "VOLCENGINE_PROFILE";
    static final String FALLBACK_PROFILE_ENV = "VOLCSTACK_PROFILE";
    static final String DISABLE_DEFAULT_CREDENTIALS_ENV = "VOLCENGINE_DISABLE_DEFAULT_CREDENTIALS";
    static final String SOURCE_EXPLICIT = "explicit";
    static final String SOURCE_CURRENT = "current";
    static final String SOURCE_DEFAULT_CHAIN = "default-chain";

    private static final Function<String, String> SYSTEM_ENV = System::getenv;

    private final String profileName;
    private final String source;
    private final Provider delegate;

    public CLIOrDefaultCredentialProvider() throws ApiException {
        this(null, null);
    }

    public CLIOrDefaultCredentialProvider(String profileName) throws ApiException {
        this(profileName, null);
    }

    public CLIOrDefaultCredentialProvider(String profileName, String configPath) throws ApiException {
        this(profileName, configPath, SYSTEM_ENV);
    }

    CLIOrDefaultCredentialProvider(String profileName, String configPath, Function<String, String> getenv)
            throws ApiException {
        // The config file is read once, here. A missing or malformed file gives a null config, and
        // later edits are not seen by this instance.
        Path path = CLIConfigCredentialProvider.resolveConfigPath(configPath, getenv);
        CliConfig config = CliConfig.load(path);

        String name = null;
        String profileSource = null;

        // Only the explicit name is trimmed, and a null, empty or whitespace-only name counts as
        // not given. Names from current or the environment are used exactly as read.
        String explicit = profileName == null ? "" : profileName.trim();
        if (!explicit.isEmpty()) {
            // An explicit name never falls back: it throws when the file is missing, unreadable or
            // lacks that profile.
            if (config == null || !config.hasProfile(explicit)) {
                throw new ApiException("profile '" + explicit + "' not found in config file.");
            }
            name = explicit;
            profileSource = SOURCE_EXPLICIT;
        } else if (config != null) {
            String candidate = null;
            String candidateSource = null;
            // Only the first non-empty source becomes the candidate. If it names a profile absent
            // from the file, lower sources are not tried: current "dev" with no dev profile uses
            // the default chain even when VOLCENGINE_PROFILE names an existing profile.
            if (!isNullOrEmpty(config.current)) {
                candidate = config.current;
                candidateSource = SOURCE_CURRENT;
            } else if (!isNullOrEmpty(getenv.apply(PROFILE_ENV))) {
                candidate = getenv.apply(PROFILE_ENV);
                candidateSource = "env:" + PROFILE_ENV;
            } else if (!isNullOrEmpty(getenv.apply(FALLBACK_PROFILE_ENV))) {
                candidate = getenv.apply(FALLBACK_PROFILE_ENV);
                candidateSource = "env:" + FALLBACK_PROFILE_ENV;
            }

            if (candidate != null && config.hasProfile(candidate)) {
                name = candidate;
                profileSource = candidateSource;
            }
        }

        // When enabled, refuse to fall back to the default chain if no CLI profile was selected.
        if (name == null && "true".equals(getenv.apply(DISABLE_DEFAULT_CREDENTIALS_ENV))) {
            // Only the exact lowercase string "true" disables the fallback; "TRUE" or "1" leave it
            // enabled.
            throw new ApiException("no profile configured and default credential " +
                    "chain is disabled (" + DISABLE_DEFAULT_CREDENTIALS_ENV + "=true)");
        }

        this.profileName = name;
        this.source = name != null ? profileSource : SOURCE_DEFAULT_CHAIN;
        // The delegate is chosen once; the selected profile and its source never change for this
        // instance.
        this.delegate = name != null ?
                new CLIConfigCredentialProvider(name, path.toString()) :
                DefaultCredentialProvider.create();
    }

    /**
     * Minimal view of the CLI config used only to pick a profile: the {@code current} name and
     * which profiles exist.
     */
    private static final class CliConfig {
        private final String current;
        private final JsonObject profiles;

        private CliConfig(String current, JsonObject profiles) {
            this.current = current;
            this.profiles = profiles;
        }

        /**
         * Returns {@code null} when the file is missing or unreadable, when the content is not a
         * JSON object (or JSON null), when {@code current} is not a string, or when
         * {@code profiles} or any of its values is neither a JSON object nor null. Unrelated
         * top-level keys are ignored.
         */
        static CliConfig load(Path path) {
            String content;
            try {
                // Runtime errors from reading count the same as I/O errors: the config is treated
                // as absent.
                content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                return null;
            }

            JsonElement root = CLITokenCacheStore.parseStrict(content);
            if (root == null || !(root.isJsonObject() || root.isJsonNull())) {
                return null;
            }
            // A document that is just JSON null behaves as an empty config, with no current and no
            // profiles.
            if (root.isJsonNull()) {
                return new CliConfig(null, new JsonObject());
            }

            JsonObject obj = root.getAsJsonObject();
            String current = null;
            JsonElement currentElement = obj.get("current");
            if (currentElement != null && !currentElement.isJsonNull()) {
                if (!currentElement.isJsonPrimitive() ||
                        !currentElement.getAsJsonPrimitive().isString()) {
                    return null;
                }
                current = currentElement.getAsString();
            }

            JsonObject profiles = new JsonObject();
            JsonElement profilesElement = obj.get("profiles");
            if (profilesElement != null && !profilesElement.isJsonNull()) {
                if (!profilesElement.isJsonObject()) {
                    return null;
                }
                profiles = profilesElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : profiles.entrySet()) {
                    if (!e.getValue().isJsonNull() && !e.getValue().isJsonObject()) {
                        return null;
                    }
                }
            }
            return new CliConfig(current, profiles);
        }

        /**
         * A profile key whose value is JSON null counts as absent.
         */
        boolean hasProfile(String name) {
            JsonElement v = profiles.get(name);
            return v != null && v.isJsonObject();
        }
    }

    public String getProfileName() {
        return profileName;
    }

    public String getSource() {
        return source;
    }

    public boolean usesDefaultChain() {
        return profileName == null;
    }

    @Override
    public boolean isExpired() {
        return delegate.isExpired();
    }

    @Override
    public void refresh() throws ApiException {
        delegate.refresh();
    }

    @Override
    public CredentialValue retrieve() throws ApiException {
        return delegate.retrieve();
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
