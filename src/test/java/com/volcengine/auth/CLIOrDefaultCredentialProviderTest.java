/*
 * Checks how CLIOrDefaultCredentialProvider picks a profile and records why: an explicit name, the
 * config's current profile, the VOLCENGINE_PROFILE or VOLCSTACK_PROFILE variable, or the default
 * chain, plus the errors for unknown or keyless profiles and a disabled default chain. The
 * environment is a HashMap passed through the constructor that takes a lookup function, and each
 * test writes its own config under a temporary folder.
 */
package com.volcengine.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.volcengine.ApiException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLIOrDefaultCredentialProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test starts with an empty map, since JUnit creates a new instance per test method.
     */
    private final Map<String, String> env = new HashMap<>();

    /**
     * Writes the same three profiles to .volcengine/config.json under the temporary root, so HOME
     * can point at that root; a null current leaves the member out, and bare holds no keys.
     */
    private String config(String current) throws IOException {
        File dir = new File(folder.getRoot(), ".volcengine");
        dir.mkdirs();
        File file = new File(dir, "config.json");
        String json = "{" + (current == null ? "" : "\"current\":\"" + current + "\",") + "\"profiles\":{"
                + "\"dev\":{\"access-key\":\"AK-dev\",\"secret-key\":\"SK-dev\"},"
                + "\"prod\":{\"access-key\":\"AK-prod\",\"secret-key\":\"SK-prod\",\"session-token\":\"T-prod\"},"
                + "\"bare\":{\"region\":\"cn-beijing\"}}}";
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private CLIOrDefaultCredentialProvider provider(String profile, String configPath) throws ApiException {
        return new CLIOrDefaultCredentialProvider(profile, configPath, env::get);
    }

    private void assertSelected(CLIOrDefaultCredentialProvider provider, String profile, String source,
            String accessKey) throws ApiException {
        assertEquals(profile, provider.getProfileName());
        assertEquals(source, provider.getSource());
        CredentialValue value = provider.retrieve();
        assertEquals(accessKey, value.getAccessKeyId());
        // Every profile here holds static keys, so retrieval must come from
        // StaticCredentialProvider.
        assertEquals("StaticCredentialProvider", value.getProviderName());
    }

    @Test
    public void anExplicitProfileWinsOverCurrent() throws Exception {
        // The spaces around prod show the explicit name is trimmed before lookup, and it beats the
        // config's current profile dev.
        CLIOrDefaultCredentialProvider provider = provider(" prod ", config("dev"));
        assertSelected(provider, "prod", "explicit", "AK-prod");
        assertEquals("SK-prod", provider.retrieve().getSecretAccessKey());
        assertEquals("T-prod", provider.retrieve().getSessionToken());
    }

    @Test
    public void currentIsReadFromTheConfigUnderHome() throws Exception {
        config("dev");
        env.put("HOME", folder.getRoot().getPath());
        // VOLCENGINE_PROFILE is set but loses to the config's current profile.
        env.put("VOLCENGINE_PROFILE", "prod");
        assertSelected(provider(null, null), "dev", "current", "AK-dev");
    }

    @Test
    public void theEnvironmentNamesTheProfileWithoutCurrent() throws Exception {
        env.put("VOLCSTACK_PROFILE", "dev");
        // With no current member, VOLCSTACK_PROFILE alone selects dev; once VOLCENGINE_PROFILE is
        // also set it wins, and an empty explicit name counts as none.
        assertSelected(provider(null, config(null)), "dev", "env:VOLCSTACK_PROFILE", "AK-dev");
        env.put("VOLCENGINE_PROFILE", "prod");
        assertSelected(provider("", config(null)), "prod", "env:VOLCENGINE_PROFILE", "AK-prod");
    }

    @Test
    public void aMissingExplicitProfileOrOneWithoutCredentialsThrows() throws Exception {
        String path = config("dev");
        assertThrows("profile 'stage' not found", () -> provider("stage", path));
        // An existing profile without credentials fails at construction, not at retrieve.
        assertThrows("holds no credentials", () -> provider("bare", path));
    }

    @Test
    public void theDefaultChainIsUsedUnlessDisabled() throws Exception {
        // current names a profile absent from the file, and with no explicit name or profile
        // variable the default chain is chosen instead of an error.
        String path = config("missing");
        // The uppercase TRUE leaves the default chain enabled, while lowercase true below disables
        // it and makes construction throw.
        env.put("VOLCENGINE_DISABLE_DEFAULT_CREDENTIALS", "TRUE");
        CLIOrDefaultCredentialProvider provider = provider(null, path);
        assertTrue(provider.usesDefaultChain());
        assertEquals("default-chain", provider.getSource());

        env.put("VOLCENGINE_DISABLE_DEFAULT_CREDENTIALS", "true");
        assertThrows("default credential chain is disabled", () -> provider(null, path));
    }

    @Test
    public void theDefaultChainReadsKeysFromTheEnvironment() throws Exception {
        DefaultCredentialProvider provider = new DefaultCredentialProvider(env::get);
        env.put("VOLCENGINE_ACCESS_KEY", "AK-env");
        // An empty secret key counts as missing, and the error names that variable.
        env.put("VOLCENGINE_SECRET_KEY", "");
        assertThrows("VOLCENGINE_SECRET_KEY", provider::retrieve);
        env.put("VOLCENGINE_SECRET_KEY", "SK-env");
        CredentialValue value = provider.retrieve();
        assertEquals("AK-env", value.getAccessKeyId());
        assertEquals("SK-env", value.getSecretAccessKey());
    }

    interface Call {
        Object run() throws ApiException;
    }

    /**
     * Passes when the call throws an ApiException whose message contains the expected text; a
     * runtime exception propagates and fails the test.
     */
    static void assertThrows(String expected, Call call) {
        try {
            call.run();
            fail("expected ApiException with " + expected);
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }
}
