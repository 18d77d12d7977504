/*
 * Deletes a directory tree bottom-up with Files.walkFileTree: each file the name predicates select
 * is removed, and each directory left empty is removed after it. run builds the predicates from
 * the pattern sets, walks the tree, and records the files it kept and the links whose real target
 * lies outside the root. The getters expose those lists after a run.
 */
package com.apple.transporter.launcher.util;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SafeDirectoryDelete deletes a directory tree, keeping files that match neither the file patterns nor the
 * parent directory patterns, and reporting symbolic links that resolve outside the root.
 *
 */
public class SafeDirectoryDelete implements Runnable {
    private final Path rootPath;
    private final Set<Pattern> parentPatterns;
    private final Set<Pattern> filePatterns;
    private final boolean isValid;
    private final List<Pair<Path, Path>> illegalSymLinks = new ArrayList<>();
    private final List<Path> unmatchedFiles = new ArrayList<>();

    public SafeDirectoryDelete(@Nonnull Path rootPath,
                               @Nullable Set<Pattern> parentPatterns,
                               @Nullable Set<Pattern> filePatterns) {
        this.rootPath = Objects.requireNonNull(rootPath, "rootPath cannot be null");
        // A null pattern set becomes an empty set, which the predicates treat as matching
        // everything.
        this.parentPatterns = Optional.ofNullable(parentPatterns).orElse(new HashSet<>());
        this.filePatterns = Optional.ofNullable(filePatterns).orElse(new HashSet<>());
        // Checked once, without following links, so a root that is itself a symbolic link, or that
        // only becomes a directory later, is never walked.
        this.isValid = Files.isDirectory(rootPath, LinkOption.NOFOLLOW_LINKS);
    }

    public SafeDirectoryDelete(@Nonnull Path rootPath) {
        this(rootPath, null, null);
    }

    @Override
    public void run() {
        if ( !this.isValid ) return;

        illegalSymLinks.clear();
        unmatchedFiles.clear();

        final Predicate<Path> parentPredicate = path -> {
            // With no parent patterns this returns true, so a file is kept only when both sets are
            // non-empty and its name and its parent's name both miss.
            if ( parentPatterns.isEmpty() ) return true;

            final Path parent = path.getParent();
            if ( null == parent ) return false;

            // Only the immediate parent's own name is tested, and matches() needs the whole name,
            // so pattern cache selects root/cache/a.bin but not root/cache/sub/b.bin.
            final String parentName = parent.getFileName().toString();

            for ( Pattern pattern : parentPatterns ) {
                final Matcher matcher = pattern.matcher(parentName);
                if ( matcher.matches() ) return true;
            }

            return false;
        };

        final Predicate<Path> shouldDeletePredicate = path -> {
            if ( filePatterns.isEmpty() ) return true;
            final String fileName = path.getFileName().toString();

            for ( Pattern pattern : filePatterns ) {
                final Matcher matcher = pattern.matcher(fileName);
                if ( matcher.matches() ) return true;
            }

            return parentPredicate.test(path);
        };

        final FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                // The walk does not follow links, so a link arrives here as a file. Its target is
                // resolved only to report it, and Files.delete below removes the link, not the
                // target.
                if ( attrs.isSymbolicLink() ) {
                    // toRealPath throws if the target cannot be resolved, and that exception ends
                    // the whole walk.
                    final Path realPath = file.toRealPath().normalize();
                    if ( !realPath.startsWith(rootPath) ) {
                        illegalSymLinks.add(Pair.of(file, realPath));
                    }
                }

                if ( shouldDeletePredicate.test(file) ) {
                    Files.delete(file);
                }
                else {
                    unmatchedFiles.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException {
                // A non-null exc means the directory could not be fully read, and rethrowing stops
                // the walk. Any delete failure other than a non-empty directory stops it too.
                if ( null == exc )
                {
                    // A directory still holding unmatched files is kept, and the walk goes on.
                    try {
                        Files.delete(dir);
                    } catch (DirectoryNotEmptyException e) {
                        // kept
                    }
                    return FileVisitResult.CONTINUE;
                }
                throw exc;
            }
        };

        try {
            // The root is visited last and is removed too if it ends up empty. An exception that
            // stops the walk is swallowed, leaving the tree partly deleted.
            Files.walkFileTree(this.rootPath, fileVisitor);
        } catch (IOException e) {
            // ignore
        } finally {
            // Runs even when the walk stopped early, so links found before the failure are still
            // reported.
            for ( Pair<Path,Path> symlink : getIllegalSymLinks() ) {
                System.err.println("SafeDirectoryDelete: Illegal Symlink detected, from: " + symlink.left + " to: " + symlink.right);
            }
        }
    }

    public List<Pair<Path,Path>> getIllegalSymLinks() {
        // Read-only views of the live lists, which are cleared at the start of each run.
        return Collections.unmodifiableList(illegalSymLinks);
    }

    public List<Path> getUnmatchedFiles() {
        return Collections.unmodifiableList(unmatchedFiles);
    }
}
