// Stand-in for the host platform's TempFileCache: saves content to a temporary file and returns its URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {
    /**
     * Unlike the platform's cache, this ignores timeoutSeconds, so the file never expires.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path p = Files.createTempDirectory("standin").resolve(name);
            Files.copy(in, p);
            return p.toUri().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String saveAsUrl(String name, String content, int timeoutSeconds) {
        return saveAsUrl(name, new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), timeoutSeconds);
    }

    public String saveAsUrl(String name, byte[] content, int timeoutSeconds) {
        return saveAsUrl(name, new java.io.ByteArrayInputStream(content), timeoutSeconds);
    }
}
