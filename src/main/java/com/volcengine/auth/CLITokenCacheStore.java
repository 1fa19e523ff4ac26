package com.volcengine.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.volcengine.ApiException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Persistence helpers for the CLI file-based token caches.
 *
 * <p>{@link #loginTokenCachePath} and {@link #ssoTokenCachePath} locate console-login and
 * sso-session cache files, {@link #saveTokenCacheFile} writes a cache file atomically, and
 * {@link #removeTokenCacheFile} deletes one. Refreshed tokens are written back under a per-file
 * lock.</p>
 */
public final class CLITokenCacheStore {
    static final String LOCK_SUFFIX = ".lock";
    /** Age after which an existing lock file is treated as abandoned. */
    static final long LOCK_STALE_AFTER_MILLIS = 10000L;
    /** How long a failed rename is retried on Windows. */
    private static final long RENAME_RETRY_WAIT_MILLIS = 1000L;

    /**
     * Pause between rename attempts on Windows; within the 1000 ms window this allows at most
     * about 100 attempts.
     */
    private static final long RETRY_PERIOD_MILLIS = 10L;

    private static final boolean IS_WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    /**
     * When false, directories, temp files and lock files get the platform's default permissions
     * instead of 0700 or 0600.
     */
    private static final boolean POSIX = FileSystems.getDefault()
            .supportedFileAttributeViews().contains("posix");

    static final class Outcome {
        boolean refreshed;
        boolean persisted;
        Exception persistError;
    }

    /** Compact single-line JSON, used for lock files and JSON comparison. */
    private static final Gson COMPACT = new GsonBuilder().serializeNulls().create();

    /** Pretty-printed JSON, used when writing refreshed token caches. */
    private static final Gson PRETTY = new GsonBuilder().serializeNulls().setPrettyPrinting()
            .disableHtmlEscaping().create();

    private CLITokenCacheStore() {
    }

    /**
     * Returns the file path for the console-login token cache of {@code loginSession} under
     * {@code cacheDir}.
     */
    public static Path loginTokenCachePath(Path cacheDir, String loginSession) {
        try {
            return cacheDir.resolve(ConsoleLoginRefreshProvider.loginCacheFileName(loginSession));
        } catch (ApiException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns the file path for the sso-session token cache keyed by
     * {@code (startUrl, sessionName)} under {@code cacheDir}.
     */
    public static Path ssoTokenCachePath(Path cacheDir, String startUrl, String sessionName) {
        try {
            return cacheDir.resolve(CLIConfigCredentialProvider.computeTokenCacheFileName(startUrl, sessionName));
        } catch (ApiException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Writes {@code json} to {@code path} as the verbatim token-cache file, creating the parent
     * directory (mode 0700 on POSIX) if missing. {@code json} must be a JSON object.
     *
     * <p>The write is atomic: content is staged in a sibling temp file (mode 0600 on POSIX) and
     * moved into place, so a concurrent reader never observes a truncated file. This method does
     * not take the refresh lock.</p>
     */
    public static void saveTokenCacheFile(Path path, String json) throws IOException {
        // The string is only validated; the file receives the exact bytes of json, not a
        // reformatted copy.
        JsonElement parsed = parseStrict(json);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("token cache data for " + path + " is not a valid JSON object");
        }
        Path dir = path.toAbsolutePath().getParent();
        if (!Files.isDirectory(dir)) {
            if (POSIX) {
                // The 0700 mode applies only to directories created here; an existing directory
                // keeps its permissions.
                Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rwx------")));
            } else {
                Files.createDirectories(dir);
            }
        }
        // Drop any lock left for this cache file before replacing it.
        removeLock(path);
        writeFileAtomic(path, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes the token-cache file at {@code path} and its sidecar lock file when present.
     * Missing files are not treated as errors.
     */
    public static void removeTokenCacheFile(Path path) throws IOException {
        removeLock(path);
        Files.deleteIfExists(path);
    }

    /**
     * Reads and parses {@code path} as a JSON object, or fails.
     */
    static JsonObject readObject(Path path) throws IOException {
        return parseObject(path, Files.readAllBytes(path));
    }

    /** Parses {@code bytes} from {@code path} as a JSON object, or throws. */
    private static JsonObject parseObject(Path path, byte[] bytes) throws IOException {
        // Explicit UTF-8 rather than the platform default charset.
        String content = new String(bytes, StandardCharsets.UTF_8);
        JsonElement parsed;
        try {
            // Unlike parseStrict, this parser is lenient, so a cache file the strict check would
            // reject can still load.
            parsed = new JsonParser().parse(content);
        } catch (RuntimeException e) {
            throw new IOException("failed to parse token cache " + path + ": " + e.getMessage(), e);
        }
        if (parsed != null && parsed.isJsonObject()) {
            return parsed.getAsJsonObject();
        }
        throw new IOException("token cache " + path + " is not a JSON object");
    }

    /**
     * Parses {@code s} strictly as a single JSON value with no trailing content; otherwise
     * {@code null} (null input, plain token string or malformed JSON).
     */
    static JsonElement parseStrict(String s) {
        if (s == null) {
            return null;
        }

        try {
            JsonReader reader = new JsonReader(new StringReader(s));
            reader.setLenient(false);
            JsonElement e = COMPACT.getAdapter(JsonElement.class).read(reader);
            // Trailing content makes the whole input invalid: "{} {}" and "{} x" both return null.
            return reader.peek() == JsonToken.END_DOCUMENT ? e : null;
        } catch (IOException | RuntimeException e) {
            // Any parse failure means "not strict JSON".
            return null;
        }
    }

    /** Stores {@code accessToken} as a structured value when JSON-shaped, otherwise as an opaque
     * string. */
    static JsonElement accessTokenElement(String accessToken) {
        // An access token like {"exp":1} is stored as a JSON object; a plain token such as abc.def
        // stays a JSON string.
        JsonElement parsed = parseStrict(accessToken);
        return parsed != null ? parsed : new JsonPrimitive(accessToken);
    }

    /** RFC 3339 timestamp truncated to whole seconds, in UTC. */
    static String rfc3339(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Writes patch into the cache file only if the fields named in baselineKeys still match
     * baseline. Returns LOCK_BUSY without waiting when the lock is held, GONE if the file was
     * deleted, CHANGED if it differs, WRITTEN on success.
     */
    static CommitStatus commitRefresh(
            Path path,
            JsonObject baseline,
            String[] baselineKeys,
            Map<String, JsonElement> patch) throws IOException {
        // Acquire before reading the current bytes, then compare and atomically replace while
        // still holding the lock.
        Lock lock = Lock.acquire(path);
        if (lock == null) {
            return CommitStatus.LOCK_BUSY;
        }

        try {
            byte[] currentBytes;
            try {
                currentBytes = Files.readAllBytes(path);
            } catch (NoSuchFileException e) {
                return CommitStatus.GONE;
            }
            JsonObject current = parseObject(path, currentBytes);
            // Only the listed keys are compared; a key missing from both objects counts as equal,
            // and other keys may have changed freely.
            for (String key : baselineKeys) {
                if (!jsonEquals(baseline.get(key), current.get(key))) {
                    return CommitStatus.CHANGED;
                }
            }
            // Patch entries overwrite or add keys on the current file content, so fields written
            // by others and not in the patch survive.
            for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
                current.add(e.getKey(), e.getValue());
            }
            byte[] expected = currentBytes;
            return replaceAtomic(
                    path,
                    PRETTY.toJson(current).getBytes(StandardCharsets.UTF_8),
                    () -> checkStillCurrent(path, lock, expected));
        } finally {
            lock.release();
        }
    }

    /**
     * Never throws for I/O or runtime failures: they become persistError. LOCK_BUSY, GONE and
     * CHANGED all leave persisted false with no error.
     */
    static void persistRefresh(Path path, JsonObject baseline, String[] baselineKeys,
                               Map<String, JsonElement> patch, Outcome outcome,
                               String providerName) {
        try {
            outcome.persisted = commitRefresh(path, baseline, baselineKeys, patch) == CommitStatus.WRITTEN;
        } catch (IOException | RuntimeException e) {
            ApiException err = new ApiException(
                    providerName + ": refreshed token could not be saved to " + path + " - " + e);
            err.initCause(e);
            outcome.persistError = err;
        }
    }

    static Map<String, JsonElement> newPatch() {
        return new LinkedHashMap<>();
    }

    /**
     * Compares compact serializations, so key order and number spelling matter: {"a":1,"b":2}
     * differs from {"b":2,"a":1}, and 1 differs from 1.0.
     */
    static boolean jsonEquals(JsonElement a, JsonElement b) {
        if (a == null || b == null) {
            return a == b;
        }
        return COMPACT.toJson(a).equals(COMPACT.toJson(b));
    }

    enum CommitStatus {
        WRITTEN,
        LOCK_BUSY,
        GONE,
        CHANGED
    }

    static void writeFileAtomic(Path path, byte[] data) throws IOException {
        replaceAtomic(path, data, null);
    }

    interface ReplaceCheck {
        CommitStatus check() throws IOException;
    }

    /**
     * Returns null to let the rename proceed. It runs after the temp file is written and flushed,
     * so only the rename follows the comparison.
     */
    static CommitStatus checkStillCurrent(Path path, Lock lock, byte[] expected)
            throws IOException {
        byte[] now;
        try {
            now = Files.readAllBytes(path);
        } catch (NoSuchFileException e) {
            return CommitStatus.GONE;
        }
        if (!Arrays.equals(now, expected)) {
            return CommitStatus.CHANGED;
        }
        // Ownership is checked last; if the lock was judged stale and taken by another process,
        // the commit is skipped as LOCK_BUSY.
        return lock.isOwned() ? null : CommitStatus.LOCK_BUSY;
    }

    static CommitStatus replaceAtomic(
            Path path,
            byte[] data,
            ReplaceCheck check) throws IOException {
        Path dir = path.toAbsolutePath().getParent();
        // The temp file sits in the target's own directory so the move stays on one file system,
        // which ATOMIC_MOVE requires.
        String prefix = "." + path.getFileName() + ".tmp-";
        Path tmp = POSIX
                ? Files.createTempFile(dir, prefix, "",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
                : Files.createTempFile(dir, prefix, "");
        boolean done = false;
        try {
            try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                ByteBuffer buf = ByteBuffer.wrap(data);
                while (buf.hasRemaining()) {
                    ch.write(buf);
                }
                ch.force(true);
            }
            if (check != null) {
                CommitStatus skipped = check.check();
                if (skipped != null) {
                    return skipped;
                }
            }
            renameReplace(tmp, path);
            done = true;
        } finally {
            // On any failure or skipped commit the temp file is removed; after a successful rename
            // it no longer exists under its temp name.
            if (!done) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // Preserve the original write or commit failure.
                }
            }
        }
        // Flushing the directory makes the rename itself durable; Windows skips this and failures
        // are ignored.
        syncDir(dir);
        return CommitStatus.WRITTEN;
    }

    private static void renameReplace(Path from, Path to) throws IOException {
        long deadline = System.currentTimeMillis() + RENAME_RETRY_WAIT_MILLIS;
        while (true) {
            try {
                Files.move(from, to,
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (FileSystemException e) {
                // Only Windows retries, and only on FileSystemException, until the deadline;
                // elsewhere the first failure is thrown.
                if (IS_WINDOWS && System.currentTimeMillis() < deadline) {
                    sleepQuietly(RETRY_PERIOD_MILLIS);
                    continue;
                }
                throw e;
            }
        }
    }

    private static void syncDir(Path dir) {
        if (IS_WINDOWS) {
            return;
        }
        try (FileChannel ch = FileChannel.open(dir, StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException | RuntimeException ignored) {
            // Best effort.
        }
    }

    private static void removeLock(Path cachePath) {
        try {
            Files.deleteIfExists(lockPath(cachePath));
        } catch (IOException e) {
            // Best effort.
        }
    }

    static Path lockPath(Path cachePath) {
        return cachePath.resolveSibling(cachePath.getFileName() + LOCK_SUFFIX);
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static final class Lock {
        private final Path path;
        private final byte[] content;
        private static volatile String hostname;

        private Lock(Path path, byte[] content) {
            this.path = path;
            this.content = content;
        }

        /**
         * Non-blocking: returns null while a lock younger than LOCK_STALE_AFTER_MILLIS exists. An
         * older lock, judged by its modification time, is deleted and one more create is
         * attempted; a peer that recreates it first wins.
         */
        static Lock acquire(Path cachePath) throws IOException {
            Path lockPath = lockPath(cachePath);
            Lock lock = create(lockPath);
            if (lock != null) {
                return lock;
            }
            try {
                long age = System.currentTimeMillis() - Files.getLastModifiedTime(lockPath).toMillis();
                if (age <= LOCK_STALE_AFTER_MILLIS) {
                    return null;
                }
            } catch (NoSuchFileException ignored) {
                // A peer removed the abandoned lock; atomically compete to recreate.
            }
            try {
                Files.deleteIfExists(lockPath);
            } catch (IOException ignored) {
                // A peer may have replaced the abandoned lock; let create decide.
            }
            return create(lockPath);
        }

        private static Lock create(Path lockPath) throws IOException {
            String token = newToken();
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("token", token);
            content.put("pid", pid());
            content.put("host", hostname());
            content.put("created_at", rfc3339(Instant.now()));
            byte[] data = COMPACT.toJson(content).getBytes(StandardCharsets.UTF_8);
            try {
                if (POSIX) {
                    FileAttribute<?> perms = PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rw-------"));
                    // createFile fails if the file exists, so only one process can create the
                    // lock; that atomic create is the mutual exclusion.
                    Files.createFile(lockPath, perms);
                } else {
                    Files.createFile(lockPath);
                }
            } catch (FileAlreadyExistsException e) {
                return null;
            } catch (AccessDeniedException e) {
                if (IS_WINDOWS) {
                    return null;
                }
                throw e;
            }
            try {
                // The random token makes the content unique, so isOwned can tell this lock from
                // one a peer created after a stale takeover.
                Files.write(lockPath, data, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                try {
                    Files.deleteIfExists(lockPath);
                } catch (IOException ignored) {
                    // Preserve the content-write failure.
                }
                throw e;
            }
            return new Lock(lockPath, data);
        }

        boolean isOwned() {
            try {
                // Ownership means the file still holds exactly the bytes this lock wrote; any read
                // failure counts as not owned.
                return Arrays.equals(Files.readAllBytes(path), content);
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        void release() {
            // Deletes only a lock this instance still owns, leaving a peer's replacement in place.
            if (isOwned()) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // Best effort.
                }
            }
        }

        private static String newToken() {
            // 16 random bytes give a 32-character lowercase hex token.
            byte[] b = new byte[16];
            RANDOM.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        }

        private static long pid() {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            try {
                // Takes the digits before '@' in the runtime name; -1 when there is no '@' or the
                // prefix is not a number.
                return Long.parseLong(name.substring(0, name.indexOf('@')));
            } catch (RuntimeException ignored) {
                return -1L;
            }
        }

        private static String hostname() {
            String h = hostname;
            // Cached in a static field; racing threads may each compute it, and the last write
            // wins. A failed lookup caches an empty string and is not retried.
            if (h == null) {
                h = System.getenv(IS_WINDOWS ? "COMPUTERNAME" : "HOSTNAME");
                if (h == null || h.isEmpty()) {
                    try {
                        h = InetAddress.getLocalHost().getHostName();
                    } catch (IOException | RuntimeException ignored) {
                        h = "";
                    }
                }
                hostname = h;
            }
            return h;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
}
