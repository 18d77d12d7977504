/*
 * Keeps a set of analyzer factories and, for a given file, builds one analyzer from each
 * registered factory whose canAnalyze accepts that file.
 */
package com.apple.transporter.analysis.api;

import com.apple.transporter.core.io.FileWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AnalyzerRepository {

    /**
     * Being a HashSet, registering the same factory twice keeps it once, and the order of the
     * returned analyzers is unspecified.
     */
    private Set<AnalyzerFactory> factories = new HashSet<>();

    public void registerFactory(AnalyzerFactory factory) {
        factories.add(factory);
    }


    public List<Analyzer> analyzerFor(FileWrapper fileInfo) {
        // A new analyzer is obtained from get() on every call, only after canAnalyze returned true
        // for this file.
        return factories.stream().filter(factory -> factory.canAnalyze(fileInfo)).map(factory -> factory.get()).collect(Collectors.toList());
    }
}
