/*
 * Tests the local-repository corruption fixer against files built in a temporary directory. It
 * should delete an artifact whose sibling .sha1 or .md5 does not match, or a jar that cannot be
 * opened, and keep everything else. It also checks the progress line written to stderr, and that a
 * manager without a base directory makes the run fail. Each test writes files through the write
 * helpers and builds a mojo through the mojo helper. It then calls execute and inspects the files
 * left behind or the captured output.
 */
package io.github.sydenia.maven.plugins.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.plugin.MojoExecutionException;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.internal.impl.SimpleLocalRepositoryManagerFactory;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.LocalRepositoryManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixLocalRepositoryCorruptionTest {

    private static final byte[] CONTENT = "content\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Guava gives lowercase hex, so the checksum files written with it are 40 and 32 characters
     * long.
     */
    private static final String SHA1 = Hashing.sha1().hashBytes(CONTENT).toString();
    private static final String MD5 = Hashing.md5().hashBytes(CONTENT).toString();
    /**
     * Forty hex digits, the length of a SHA-1 digest; its first 32 characters serve as a wrong
     * value of MD5 length.
     */
    private static final String WRONG = "0123456789abcdef0123456789abcdef01234567";

    @TempDir
    Path repo;

    @Test
    void deletesOnlyFilesThatFailTheirCheck() throws Exception {
        write("intact.txt", CONTENT, "intact.txt.sha1", SHA1);
        write("wrong-sha1.txt", CONTENT, "wrong-sha1.txt.sha1", WRONG);
        write("sha1-wins.txt", CONTENT, "sha1-wins.txt.sha1", SHA1);
        // The .md5 here is wrong but the .sha1 is right, and the file is expected to survive, so
        // SHA-1 decides when both exist.
        write("sha1-wins.txt.md5", WRONG.substring(0, 32).getBytes(StandardCharsets.UTF_8));
        // The uppercase digest followed by two spaces and the file name is accepted, as
        // md5-only.txt stays.
        write("md5-only.txt", CONTENT, "md5-only.txt.md5", MD5.toUpperCase() + "  md5-only.txt\n");
        write("wrong-md5.txt", CONTENT, "wrong-md5.txt.md5", WRONG.substring(0, 32));
        // Empty and non-hex checksums count as failures: the expected set keeps only their
        // checksum files.
        write("empty-sha1.txt", CONTENT, "empty-sha1.txt.sha1", "");
        write("not-hex.txt", CONTENT, "not-hex.txt.sha1", "not a checksum");
        write("plain.pom", CONTENT);
        // Plain text with a .jar name is not a readable archive, so it is deleted.
        write("broken.jar", CONTENT);
        // Closing an empty JarOutputStream still writes a valid archive, which must be kept.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(repo.resolve("sub/intact.jar")))) {
            // An empty archive opens.
        }

        mojo(simpleManager(), false).execute();

        // Only file names are compared. A failed data file is removed, but its checksum file
        // stays.
        assertEquals(new TreeSet<>(Arrays.asList(
                "intact.txt", "intact.txt.sha1", "wrong-sha1.txt.sha1", "sha1-wins.txt", "sha1-wins.txt.sha1",
                "sha1-wins.txt.md5", "md5-only.txt", "md5-only.txt.md5", "wrong-md5.txt.md5",
                "empty-sha1.txt.sha1", "not-hex.txt.sha1", "plain.pom", "intact.jar")), remaining());
    }

    @Test
    void progressLineCountsCheckedAndCorruptedFiles() throws Exception {
        write("a.txt", CONTENT, "a.txt.sha1", WRONG);
        // The expected count of 4 shows that the two checksum files are counted as checked too,
        // while only a.txt is corrupted.
        write("b.txt", CONTENT, "b.txt.sha1", SHA1);
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes sure the captured bytes are complete before the assertion reads them.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            mojo(simpleManager(), true).execute();
        } finally {
            // Restoring in finally keeps stderr intact for later tests even if execute throws.
            System.setErr(stderr);
        }
        // The log also writes to stderr, after the progress line.
        assertTrue(captured.toString("UTF-8").contains("\rProgress: checked 4 files, found corrupted in 1 files"
                + System.lineSeparator() + "[error] "), captured.toString("UTF-8"));
    }

    @Test
    void failsWhenTheLocalRepositoryHasNoBaseDirectory() throws Exception {
        // The proxy answers whatever method is called with a LocalRepository built from a null
        // File, so getRepository yields no base directory.
        LocalRepositoryManager noBaseDir = (LocalRepositoryManager) Proxy.newProxyInstance(
                LocalRepositoryManager.class.getClassLoader(), new Class<?>[] {LocalRepositoryManager.class},
                (proxy, method, args) -> new LocalRepository((File) null));
        assertThrows(MojoExecutionException.class, () -> mojo(noBaseDir, false).execute());
    }

    private void write(String name, byte[] content) throws IOException {
        // Every file goes under sub. remaining() keeps only file names, so names across the test
        // must be unique.
        Path file = repo.resolve("sub").resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private void write(String name, byte[] content, String checksumName, String checksum) throws IOException {
        write(name, content);
        write(checksumName, checksum.getBytes(StandardCharsets.UTF_8));
    }

    private Set<String> remaining() throws IOException {
        try (Stream<Path> files = Files.walk(repo)) {
            return files.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    private LocalRepositoryManager simpleManager() throws Exception {
        return new SimpleLocalRepositoryManagerFactory().newInstance(
                new DefaultRepositorySystemSession(), new LocalRepository(repo.toFile()));
    }

    /** Hands the mojo a real session, as Maven injects it into the read-only parameter. */
    private static FixLocalRepositoryCorruption mojo(LocalRepositoryManager manager, boolean showProgress)
            throws Exception {
        DefaultRepositorySystemSession session = new DefaultRepositorySystemSession();
        session.setLocalRepositoryManager(manager);
        // The anonymous subclass pins the progress flag to the argument.
        FixLocalRepositoryCorruption mojo = new FixLocalRepositoryCorruption() {
            @Override
            boolean isShowProgress() {
                return showProgress;
            }
        };
        // The session field is set reflectively after setAccessible, standing in for Maven's
        // injection.
        Field field = FixLocalRepositoryCorruption.class.getDeclaredField("repositorySystemSession");
        field.setAccessible(true);
        field.set(mojo, session);
        return mojo;
    }
}
