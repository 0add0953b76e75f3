package org.jfrog.converter.model;

// Stand-in for the maker's ConverterExecutionType: when a converter runs (SEQ_SYNC: in order, at start).
public enum ConverterExecutionType {
    SEQ_SYNC
}
