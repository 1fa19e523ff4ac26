package com.volcengine.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLITokenCacheStoreTest {
    private static final String[] KEYS = {"accessToken", "refreshToken"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path saved() throws Exception {
        Path path = CLITokenCacheStore.loginTokenCachePath(folder.getRoot().toPath().resolve("cache"), "abc");
        CLITokenCacheStore.saveTokenCacheFile(path,
                "{\"accessToken\":{\"exp\":1},\"refreshToken\":\"r1\",\"region\":\"cn-beijing\"}");
        return path;
    }

    private static Map<String, JsonElement> patch() {
        Map<String, JsonElement> patch = CLITokenCacheStore.newPatch();
        patch.put("accessToken", CLITokenCacheStore.accessTokenElement("plain.token"));
        patch.put("refreshToken", new JsonPrimitive("r2"));
        return patch;
    }

    @Test
    public void savesReadsAndRemovesACacheFile() throws Exception {
        Path path = saved();
        // The CLI finds the file by the hex SHA-256 of the login session ("abc").
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad.json",
                path.getFileName().toString());
        JsonObject read = CLITokenCacheStore.readObject(path);
        assertEquals(1, read.getAsJsonObject("accessToken").get("exp").getAsInt());
        assertEquals("r1", read.get("refreshToken").getAsString());

        Files.write(CLITokenCacheStore.lockPath(path), new byte[0]);
        CLITokenCacheStore.removeTokenCacheFile(path);
        assertFalse(Files.exists(path));
        assertFalse(Files.exists(CLITokenCacheStore.lockPath(path)));
        CLITokenCacheStore.removeTokenCacheFile(path);
    }

    @Test(expected = IllegalArgumentException.class)
    public void savingSomethingOtherThanAnObjectIsRefused() throws Exception {
        CLITokenCacheStore.saveTokenCacheFile(folder.getRoot().toPath().resolve("x.json"), "[1]");
    }

    @Test
    public void commitWritesThePatchWhileTheBaselineHolds() throws Exception {
        Path path = saved();
        JsonObject baseline = CLITokenCacheStore.readObject(path);
        assertEquals(CLITokenCacheStore.CommitStatus.WRITTEN,
                CLITokenCacheStore.commitRefresh(path, baseline, KEYS, patch()));
        JsonObject now = CLITokenCacheStore.readObject(path);
        assertEquals("plain.token", now.get("accessToken").getAsString());
        assertEquals("r2", now.get("refreshToken").getAsString());
        assertEquals("cn-beijing", now.get("region").getAsString());
        assertFalse(Files.exists(CLITokenCacheStore.lockPath(path)));
    }

    @Test
    public void commitLeavesAChangedFileAlone() throws Exception {
        Path path = saved();
        JsonObject baseline = CLITokenCacheStore.readObject(path);
        baseline.addProperty("refreshToken", "r0");
        byte[] before = Files.readAllBytes(path);
        assertEquals(CLITokenCacheStore.CommitStatus.CHANGED,
                CLITokenCacheStore.commitRefresh(path, baseline, KEYS, patch()));
        assertEquals(new String(before, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    @Test
    public void commitSkipsAFreshLockAndTakesOverAStaleOne() throws Exception {
        Path path = saved();
        JsonObject baseline = CLITokenCacheStore.readObject(path);
        Path lock = CLITokenCacheStore.lockPath(path);
        Files.write(lock, "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals(CLITokenCacheStore.CommitStatus.LOCK_BUSY,
                CLITokenCacheStore.commitRefresh(path, baseline, KEYS, patch()));
        assertTrue(Files.exists(lock));

        Files.setLastModifiedTime(lock, FileTime.fromMillis(System.currentTimeMillis() - 60000L));
        assertEquals(CLITokenCacheStore.CommitStatus.WRITTEN,
                CLITokenCacheStore.commitRefresh(path, baseline, KEYS, patch()));
    }

    @Test
    public void commitReportsADeletedFileAsGone() throws Exception {
        Path path = saved();
        JsonObject baseline = CLITokenCacheStore.readObject(path);
        Files.delete(path);
        assertEquals(CLITokenCacheStore.CommitStatus.GONE,
                CLITokenCacheStore.commitRefresh(path, baseline, KEYS, patch()));
        assertFalse(Files.exists(path));
    }
}
