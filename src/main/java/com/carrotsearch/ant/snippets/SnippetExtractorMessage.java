/*
 * Message templates for each extraction failure. Their %s placeholders are filled, in order, by
 * the exception's parameters; for example, SNIPPET_ALREADY_DEFINED takes the identifier and then
 * the path of the file that defined it.
 */
package com.carrotsearch.ant.snippets;

public enum SnippetExtractorMessage
{
    PREVIOUS_SNIPPET_NOT_ENDED("Previous snippet '%s' must end before a new one starts"),
    SNIPPET_ALREADY_DEFINED("Snippet '%s' already defined in file '%s'"),
    SNIPPET_IDENTIFIER_MISMATCH("Expecting end marker for snippet '%s', found for snippet '%s'"),
    NO_START_MARKER("No start marker for snippet '%s'"),
    NO_END_MARKER("No end marker for snippet '%s'"),
    OUTPUT_DIR_IS_A_REGULAR_FILE("Output directory must not be a regular file'");

    private String message; 
    SnippetExtractorMessage(String message)
    {
        this.message = message;
    }
    
    public String getMessage()
    {
        return message;
    }
}
