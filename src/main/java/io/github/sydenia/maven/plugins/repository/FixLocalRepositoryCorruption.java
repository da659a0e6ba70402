/*
 * Runs as a Maven goal that walks the local repository directory and deletes files whose contents
 * fail an integrity check. Each non-checksum file is compared against a sibling .sha1 file, or
 * against a .md5 file when no .sha1 exists. A jar with neither checksum is instead tested by
 * opening it and reading its manifest. The visitor only collects corrupted paths during the walk,
 * and the deletion happens afterwards, so the tree is not changed while it is being traversed.
 */
package io.github.sydenia.maven.plugins.repository;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarFile;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.repository.LocalRepository;

/**
 * requiresProject = false lets the goal run from any directory, without a POM.
 */
@Mojo(name = "fix-corruption",
      requiresProject = false,
      requiresDependencyResolution = ResolutionScope.RUNTIME,
      threadSafe = true)
public class FixLocalRepositoryCorruption extends AbstractMojo {

    @Parameter(defaultValue = "${repositorySystemSession}",
               readonly = true,
               required = true)
    private RepositorySystemSession repositorySystemSession;

    @Override
    public void execute() throws MojoExecutionException {
        // Get the local repository.
        LocalRepository localRepository = repositorySystemSession.getLocalRepository();
        File baseDir = localRepository.getBasedir();
        // An IOException during the walk, such as an unreadable file, aborts the whole walk and
        // surfaces as a MojoExecutionException with nothing deleted yet.
        if (baseDir == null) {
            throw new MojoExecutionException("The base directory of the repository is null.");
        }

        try {
            // Check checksum.
            getLog().info("Checksum validation started.");
            ChecksumFileVisitor cfv = new ChecksumFileVisitor(isShowProgress());
            Files.walkFileTree(baseDir.toPath(), cfv);

            // Ensure that the progress is at the end.
            if (isShowProgress()) {
                // Progress is printed only every fifth file, so the last count may not have been
                // shown yet; for example, with 12 files the last line shown read 10.
                cfv.printProgress();
                // printProgress ends with a carriage return and no newline, so this moves later
                // log output onto a fresh line.
                System.err.println();
            }
            // Delete corrupted files.
            for (Path corruptedFile : cfv.corruptedFiles) {
                // Only the artifact is removed; its .sha1 or .md5 file stays in place.
                Files.deleteIfExists(corruptedFile);
                getLog().error(corruptedFile + " is corrupted; file has been deleted.");
            }
            System.err.flush();
            getLog().info("Checksum validation finished.");
        } catch (IOException ex) {
            throw new MojoExecutionException("Failed or interrupted I/O operations.", ex);
        }
    }

    boolean isShowProgress() {
        // System.console() returns null when no interactive terminal is attached, for example when
        // output is redirected, so the carriage-return progress line is only drawn on a real
        // terminal.
        return System.console() != null;
    }

    private static final class ChecksumFileVisitor extends SimpleFileVisitor<Path> {

        private final boolean showProgress;
        private final List<Path> corruptedFiles = new ArrayList<>();
        private int numberOfChecks;

        private ChecksumFileVisitor(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        public FileVisitResult visitFile(Path file,
                                         BasicFileAttributes attrs)
                throws IOException {
            // The counter includes checksum files and other skipped files, since it is incremented
            // before fixCorruption decides to skip.
            numberOfChecks++;
            fixCorruption(file);

            if (showProgress && numberOfChecks % 5 == 0) {
                printProgress();
            }

            return FileVisitResult.CONTINUE;
        }

        private void fixCorruption(Path file) throws IOException {
            final String fileName = String.valueOf(file.getFileName());
            // Skip checksum file.
            if (fileName.equals("null") || isChecksumFile(fileName)) {
                return;
            }

            final Path sha1ChecksumFile = file.resolveSibling(fileName + ".sha1");
            final Path md5ChecksumFile = file.resolveSibling(fileName + ".md5");
            boolean isCorrupted = false;

            // SHA-1 takes precedence, and the .md5 file is read only when no .sha1 sibling exists.
            if (Files.exists(sha1ChecksumFile)) {
                HashCode expectedChecksum = getChecksum(sha1ChecksumFile);
                // An empty or unparseable checksum file counts as corruption, just like a
                // mismatch.
                if (expectedChecksum == null ||
                    !calcChecksum(file, Hashing.sha1()).equals(expectedChecksum)) {
                    isCorrupted = true;
                }
            } else if (Files.exists(md5ChecksumFile)) {
                HashCode expectedChecksum = getChecksum(md5ChecksumFile);
                if (expectedChecksum == null ||
                    !calcChecksum(file, Hashing.md5()).equals(expectedChecksum)) {
                    isCorrupted = true;
                }
            } else {
                // Not available checksum file.
                if (fileName.endsWith(".jar")) {
                    // Try to open jar file and check whether it can be opened normally.
                    try (JarFile jar = new JarFile(file.toFile())) {
                        jar.getManifest();
                    } catch (Exception ex) {
                        // Any failure to open the archive or read its manifest, such as a
                        // truncated zip, marks the jar corrupted.
                        isCorrupted = true;
                    }
                }
            }

            if (isCorrupted) {
                corruptedFiles.add(file);
            }
        }

        private void printProgress() {
            System.err.printf("\rProgress: checked %d files, found corrupted in %d files",
                              numberOfChecks, corruptedFiles.size());
            System.err.flush();
        }
    }

    private static boolean isChecksumFile(String fileName) {
        if (fileName.endsWith(".sha1") || fileName.endsWith(".md5") ||
            fileName.endsWith(".sha1-in-progress") || fileName.endsWith(".md5-in-progress")) {
            return true;
        }
        return false;
    }

    private static HashCode getChecksum(Path checksumFile) throws IOException {
        HashCode checksum = null;
        try (BufferedReader br = Files.newBufferedReader(checksumFile, StandardCharsets.ISO_8859_1)) {
            String firstLine = br.readLine();
            if (firstLine != null) {
                try {
                    // Only the first whitespace-separated token is used, so a line like "AB12
                    // foo.jar" yields "ab12". It is lowercased because HashCode.fromString accepts
                    // only lowercase hex, and an empty line makes it throw
                    // IllegalArgumentException, which leaves the result null.
                    checksum = HashCode.fromString(firstLine.trim().split("\\s", 2)[0].toLowerCase(Locale.ENGLISH));
                } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
                }
            }
        }
        return checksum;
    }

    private static HashCode calcChecksum(Path artifactFile, HashFunction hashFunction) throws IOException {
        try (InputStream is = Files.newInputStream(artifactFile)) {
            Hasher hasher = hashFunction.newHasher();
            // The file is hashed in 8 KiB chunks, so large artifacts are never held in memory
            // whole.
            byte[] buf = new byte[8192];
            int readBytes;
            while ((readBytes = is.read(buf)) != -1) {
                hasher.putBytes(buf, 0, readBytes);
            }
            return hasher.hash();
        }
    }

}
