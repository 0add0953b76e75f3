package org.jfrog.converter;

import org.jfrog.converter.model.ConverterExecutionType;

// Stand-in for the maker's DbVersion: one versioned step of a database schema, with the converter that applies it.
public interface DbVersion {

    String version();

    String description();

    String systemVersion();

    ConverterExecutionType type();

    DbConverter converter();
}
