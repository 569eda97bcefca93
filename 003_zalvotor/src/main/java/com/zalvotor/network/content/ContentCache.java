/*
 * Keeps fetched file contents on disk under the app home. Each item's bytes go in the cache
 * directory and its serialized metadata goes in the meta directory, and both files share one key
 * derived from the content id. cache writes the bytes, then the metadata, then trims the cache
 * once it has grown past its maximum. getFileContent reads the metadata back, discards an entry
 * whose creation time differs from the requested one, and returns the metadata with the bytes
 * attached. Size limits and cleanup look only at the cache directory.
 */
package com.zalvotor.network.content;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.network.AppContext;
import com.zalvotor.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ContentCache {

    private static final String TAG = ContentCache.class.getSimpleName();
    private final Path appHome;
    private Path cacheDirectory;
    private Path metaDirectory;
    private final long maxCacheSizeBytes;
    private final long cleanupThresholdBytes;

    public ContentCache(AppContext context) {
        // Defaults: cleanup starts above 300 MB and trims the cache down to roughly 210 MB.
        this(context.getAppHome(), 300 * 1024 * 1024, 210 * 1024 * 1024);
    }

    public ContentCache(Path appHome, long maxCacheSizeBytes,
                        long cleanupThresholdBytes) {
        this.appHome = appHome;
        this.maxCacheSizeBytes = maxCacheSizeBytes;
        this.cleanupThresholdBytes = cleanupThresholdBytes;
        // Must run before the log line, which prints cacheDirectory; a directory that cannot be
        // created makes construction throw.
        initializeCacheDirectory();
        Log.i(TAG, String.format(
                "ContentCache initialized. Directory: %s, Max size: %d MB",
                cacheDirectory, maxCacheSizeBytes / (1024 * 1024)));
    }

    public FileContent getFileContent(ContentId contentId) {
        try {
            // Every non-digit character becomes x, so an id such as "ab12" is stored under the key
            // "xx12".
            var cacheKey = generateCacheKey(contentId.getContentId());

            var meta = getMetaFile(cacheKey);
            if(!meta.exists())
                return null;
            var dtoBytes = Files.readAllBytes(meta.toPath());
            var dtoBB = new ByteBuffer(dtoBytes);
            dtoBB.get16bits();
            var fileContent = new FileContent();
            fileContent.parse(dtoBB);
            // A creation time that differs from the requested timestamp marks the cached copy as
            // stale, so both of its files are deleted and the caller gets a miss.
            if (fileContent.getCreatedAt() != contentId.getTimestamp()) {
                removeContent(cacheKey);
                removeMeta(cacheKey);
                return null;
            }
            var file = getCachedFile(cacheKey);
            // Cleanup can delete a data file and leave its metadata behind, so a meta file alone
            // does not count as a hit.
            if (!file.exists()) {
                return null;
            }
            Log.d(TAG, "Cache hit for ID: " + contentId);
            var fileBytes = Files.readAllBytes(file.toPath());
            fileContent.setData(new ByteArrayInputStream(fileBytes));
            return fileContent;

        } catch (Exception e) {
            Log.e(TAG, "Failed to get FileContent from cache", e);
            return null;
        }
    }

    /**
     * Consumes and closes the given stream. The bytes are written before the metadata, and each
     * write replaces any earlier file under the same key. Failures are logged and not thrown, so a
     * failure can leave a data file with no metadata.
     */
    public void cache(FileContent c, InputStream data) {
        try {
            var cacheKey = generateCacheKey(c.getId());
            var file = getCachedFile(cacheKey);
            var meta = getMetaFile(cacheKey);
            try (var input = data; var output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
            // After serialize the position equals the number of bytes written, and it is reset to
            // 0 so that getBytes(length) reads back that many bytes.
            var dto = new ByteBuffer(540);
            c.serialize(dto);
            var length = dto.getPosition();
            dto.setPosition(0);
            try (var input = new ByteArrayInputStream(dto.getBytes(length));
                 var output = new FileOutputStream(meta)) {
                byte[] buffer = new byte[540];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
            Log.d(TAG, "Successfully cached content ID: " + cacheKey);
            performCacheMaintenance();

        } catch (Exception e) {
            Log.e(TAG, "Failed to cache FileContent", e);
        }
    }

    private boolean removeContent(String cacheKey) {
        var file = getCachedFile(cacheKey);
        return file.delete();
    }

    private boolean removeMeta(String cacheKey) {
        var file = getMetaFile(cacheKey);
        return file.delete();
    }

    /**
     * Sums the regular files anywhere below the cache directory. A file whose size cannot be read
     * counts as 0, and a walk that fails returns 0, which also means no cleanup runs.
     */
    public long getCacheSize() {
        try (var paths = Files.walk(cacheDirectory)) {
            return paths
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException e) {
                            return 0L;
                        }
                    })
                    .sum();
        } catch (IOException e) {
            Log.w(TAG, "Failed to calculate cache size: " + e.getMessage());
            return 0;
        }
    }

    public long getCacheFileCount() {
        try {
            return Files.walk(cacheDirectory)
                    .filter(Files::isRegularFile)
                    .count();
        } catch (IOException e) {
            Log.w(TAG, "Failed to count cache files: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Cleanup runs only when the size is strictly above the maximum, so exactly 300 MB with the
     * defaults does not trigger it.
     */
    private void performCacheMaintenance() {
        long currentSize = getCacheSize();
        if (currentSize > maxCacheSizeBytes) {
            Log.d(TAG, String.format(
                    "Cache maintenance triggered. Current size: %d MB",
                    currentSize / (1024 * 1024)));
            cleanupCache();
        }
    }

    /**
     * Deletes top-level data files, oldest modification time first, until the freed bytes reach
     * the current size minus the threshold. For example, with the defaults at 320 MB the target is
     * 110 MB, which leaves about 210 MB. A file that fails to delete adds nothing to the freed
     * total, and metadata files are kept.
     */
    private void cleanupCache() {
        try {
            List<CacheFileInfo> cacheFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(cacheDirectory)) {
                for (Path entry : stream) {
                    if (Files.isRegularFile(entry)) {
                        cacheFiles.add(new CacheFileInfo(entry.toFile(),
                                Files.getLastModifiedTime(entry).toMillis()));
                    }
                }
            }
            cacheFiles.sort(Comparator.comparingLong(CacheFileInfo::lastModified));

            long currentSize = getCacheSize();
            long targetSize = currentSize - cleanupThresholdBytes;
            long freedSize = 0;
            int deletedFiles = 0;

            for (var cacheFile : cacheFiles) {
                if (freedSize >= targetSize) {
                    break;
                }
                long fileSize = cacheFile.file().length();
                if (cacheFile.file().delete()) {
                    freedSize += fileSize;
                    deletedFiles++;
                }
            }
            Log.d(TAG, String.format(
                    "Cache cleanup completed. Freed %d MB, deleted %d files",
                    freedSize / (1024 * 1024), deletedFiles));

        } catch (IOException e) {
            Log.w(TAG, "Cache cleanup failed", e);
        }
    }

    private String generateCacheKey(String contentId) {
        return contentId.replaceAll("[^0-9]", "x");
    }

    private File getCachedFile(String cacheKey) {
        return cacheDirectory.resolve(cacheKey).toFile();
    }

    private File getMetaFile(String cacheKey) {
        return metaDirectory.resolve(cacheKey).toFile();
    }

    /**
     * Failure is rethrown unchecked, so no ContentCache is ever constructed without both
     * directories.
     */
    private void initializeCacheDirectory() {
        try {
            Files.createDirectories(appHome);
            cacheDirectory = appHome.resolve("cache");
            Files.createDirectories(cacheDirectory);
            metaDirectory = appHome.resolve("meta");
            Files.createDirectories(metaDirectory);
        } catch (IOException e) {
            throw new RuntimeException("Could not create cache directory: ", e);
        }
    }

    /**
     * Pairs a file with its modification time in milliseconds. The time is read once so that
     * sorting does not touch the disk again.
     */
    private record CacheFileInfo(File file, long lastModified) {}
}
