/*
 * Resolves credentials for an optional profile name and config path, then prints the chosen
 * profile, how it was chosen, the provider that supplied the keys and the access key ID. Any
 * ApiException from selection or retrieval is printed to standard error and ends the process with
 * status 1.
 */
import com.volcengine.ApiException;
import com.volcengine.ErrorUtils;
import com.volcengine.auth.CLIOrDefaultCredentialProvider;
import com.volcengine.auth.CredentialValue;

/**
 * Picks credentials as the SDK does and prints where they came from.
 *
 * <p>Arguments: [profile name] [config file path]. The secret key is never printed.</p>
 */
public class CredentialsExample {
    public static void main(String[] args) throws Exception {
        // Missing arguments become null, so the provider falls back to its own profile and config
        // path choice.
        String profile = args.length > 0 ? args[0] : null;
        String configPath = args.length > 1 ? args[1] : null;
        try {
            CLIOrDefaultCredentialProvider provider = new CLIOrDefaultCredentialProvider(profile, configPath);
            CredentialValue value = provider.retrieve();
            System.out.println("profile:       " + provider.getProfileName());
            System.out.println("source:        " + provider.getSource());
            System.out.println("provider:      " + value.getProviderName());
            System.out.println("access key id: " + value.getAccessKeyId());
        } catch (ApiException e) {
            ErrorUtils.PrintError(System.err, e);
            System.exit(1);
        }
    }
}
