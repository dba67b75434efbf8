/*
 * An unchecked error that carries the message kind, its format arguments and, optionally, the
 * source file and 1-based line. Its text comes from String.format on the message template. The
 * located constructor appends " (path:line)", for example "No end marker for snippet 'a'
 * (src/A.java:12)".
 */
package com.carrotsearch.ant.snippets;

import java.io.File;

class SnippetExtractorException extends RuntimeException
{
    private Object [] parameters;
    /**
     * line stays 0 and file stays null when the constructor without a location is used.
     */
    private int line;
    private File file;
    private SnippetExtractorMessage message;

    SnippetExtractorException(SnippetExtractorMessage message, Object... parameters )
    {
        super(formatMessage(message, parameters));
        this.parameters = parameters;
        this.message = message;
    }

    SnippetExtractorException(SnippetExtractorMessage message, File file, Integer line, Object... parameters )
    {
        super(formatMessage(message, parameters) + " (" + file.getPath() + ":" + line + ")");
        this.parameters = parameters;
        this.message = message;
        this.file = file;
        this.line = line;
    }

    private static String formatMessage(SnippetExtractorMessage message, Object... parameters)
    {
        return String.format(message.getMessage(), parameters);
    }

    SnippetExtractorMessage getSnippetExtractorMessage() {
        return message;
    }

    Object [] getParameters() {
        return parameters;
    }

    File getFile() {
        return file;
    }
    
    int getLine() {
        return line;
    }
}
