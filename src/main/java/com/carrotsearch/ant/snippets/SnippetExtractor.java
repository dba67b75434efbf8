/*
 * Copies the lines between each matching pair of start and end marks into a file in the output
 * directory named after the snippet identifier, plus the optional extension. process(List) first
 * prepares the output directory, then reads the files in list order, one line at a time. The
 * identifier map is shared across all of those files and is never cleared, so an identifier is
 * rejected if any earlier file, or an earlier call on the same instance, already used it. A
 * snippet's lines are buffered until its end mark, so that removeCommonPrefixes can strip a
 * decoration only when every line has it.
 */
package com.carrotsearch.ant.snippets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts parts of a file into separate snippet files based on {@code [[[start:snippet]]]}
 * and {@code [[[end:snippet]]]} marks. Lines between the marks are written to a file named
 * after the snippet identifier.
 */
class SnippetExtractor
{
    private File outputDir;
    private String extension;
    private String encoding;
    /**
     * Maps each snippet identifier to the file that defined it. Identifiers must be unique
     * across all processed files.
     */
    private Map<String, File> snippetToFile = new HashMap<String, File>();

    private final static String MARKER_START = "start";
    private final static String MARKER_END = "end";
    /**
     * Group 1 is the mark kind and group 2 the identifier, made of word characters and hyphens;
     * for "// [[[start:my-snip]]]" they are "start" and "my-snip". find() matches anywhere in the
     * line, so marks can sit inside comments, but only the first mark on a line counts.
     */
    private final static Pattern MARKER = 
        Pattern.compile("\\[\\[\\[(" + MARKER_START + "|" + MARKER_END + "):([\\w-]+)\\]\\]\\]");

    /**
     * Common patterns that are ignored if found uniformly in the beginning of the snippet.
     */
    private static final Pattern [] COMMON_PREFIXES = {
        Pattern.compile( "^\\s+\\*" ), 
        Pattern.compile( "^\\s+//" ), 
    };

    /**
     * @param outputDir Output directory for the snippets. The directory will be created if
     * it doesn't exist yet.
     * @param extension Extension of the snippet files, or <code>null</code> for none.
     * @param encoding Encoding of source and destination files.
     */
    SnippetExtractor(File outputDir, String extension, String encoding)
    {
        this.outputDir = outputDir;
        this.extension = extension;
        this.encoding = encoding;
    }

    /**
     * Processes the input files, extracting snippets to separate files.
     */
    void process(List<File> files) throws IOException
    {
        // This check runs before mkdirs because a regular file at this path makes exists() true,
        // which would skip directory creation.
        if (this.outputDir.isFile()) 
            throw new SnippetExtractorException(
                SnippetExtractorMessage.OUTPUT_DIR_IS_A_REGULAR_FILE); 
        if (!this.outputDir.exists() && ! this.outputDir.mkdirs())
            throw new IOException("Could not make directories: " + this.outputDir.getAbsolutePath());

        for (File file : files)
            process(file);
    }
    
    /**
     * currentSnippet is null outside a snippet, and the writer is open only between a start mark
     * and its end mark.
     */
    private void process(File file) throws IOException
    {
        BufferedReader r = null;
        Writer w = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            
            String currentSnippet = null;
            int currentSnippetStart = 0;
            int currentLine = 1; // Line numbers are 1-based.
            List<String> snippetLines = new ArrayList<String>(); 

            // The counter advances in the loop update, so currentLine is the 1-based number of the
            // line being examined when an error is raised.
            for (String s = null; (s = r.readLine()) != null; currentLine++)
            {
                Matcher m = MARKER.matcher(s);
                if (m.find())
                {
                    String currentMarker = m.group(2);                    
                    if (MARKER_START.equals(m.group(1)))
                    {
                        if (currentSnippet != null)
                            throw new SnippetExtractorException(
                                SnippetExtractorMessage.PREVIOUS_SNIPPET_NOT_ENDED,
                                file, currentLine, currentSnippet);
                        
                        // The map covers earlier files and earlier snippets in this file, so
                        // reusing an identifier anywhere fails at the second start mark.
                        if (snippetToFile.containsKey(currentMarker))
                            throw new SnippetExtractorException(
                                SnippetExtractorMessage.SNIPPET_ALREADY_DEFINED,
                                file, currentLine, currentMarker, snippetToFile.get(currentMarker).getPath());
                        
                        snippetToFile.put(currentMarker, file);

                        currentSnippet = currentMarker;
                        currentSnippetStart = currentLine;
                        // The output file is created as soon as the start mark is seen, and
                        // content is written only at the end mark; for identifier "intro" with
                        // extension "txt" the target is outputDir/intro.txt.
                        w = new OutputStreamWriter(
                            new FileOutputStream(
                                new File(
                                    outputDir, 
                                    currentSnippet + (extension != null ? ("." + extension) : ""))), 
                                encoding);
                    } 
                    else
                    {
                        if (currentSnippet == null) 
                            throw new SnippetExtractorException(
                                SnippetExtractorMessage.NO_START_MARKER,
                                file, currentLine, currentMarker);
                        
                        if (!currentSnippet.equals(currentMarker))
                            throw new SnippetExtractorException(
                                SnippetExtractorMessage.SNIPPET_IDENTIFIER_MISMATCH,
                                file, currentLine, currentSnippet, currentMarker);

                        // The mark lines themselves are never copied, only the lines buffered
                        // between them.
                        for (String ss : removeCommonPrefixes(snippetLines))
                            w.write(ss);

                        w.close();
                        // Clearing the reference keeps the finally block from closing this writer
                        // a second time.
                        w = null;
                        currentSnippet = null;
                        snippetLines.clear();
                    }
                }
                else if (w != null)
                {
                    // readLine drops the line terminator, so "\n" is appended whatever the source
                    // used. Lines outside any snippet are skipped because the writer is null
                    // there.
                    snippetLines.add(s + "\n");
                }
            }
            // The error reports the line of the unclosed start mark, not the end of the file.
            if (currentSnippet != null)
                throw new SnippetExtractorException(
                    SnippetExtractorMessage.NO_END_MARKER,
                    file, currentSnippetStart, currentSnippet);
        }
        finally
        {
            // This also closes a writer that is still open when an exception leaves a snippet
            // unfinished.
            if (r != null) r.close();
            if (w != null) w.close();
        }
    }

    /**
     * Removes leading patterns if duplicated across all lines in the snippet. 
     */
    private List<String> removeCommonPrefixes(List<String> lines)
    {
        if (lines.isEmpty()) return lines;

        final Iterator<String> i = lines.iterator(); 
        String first = i.next();
        Pattern commonPrefix = null;
        final List<String> result = new ArrayList<String>(lines.size());
        // Only the first line chooses the prefix, taking the first pattern in array order that it
        // matches; "   * foo\n" matches the star pattern and becomes " foo\n".
        for (Pattern p : COMMON_PREFIXES)
        {
            Matcher m = p.matcher(first);
            if (m.find())
            {
                result.add(first.substring(m.end()));
                commonPrefix = p;
                break;
            }
        }
        
        // A first line with no known prefix leaves the whole snippet as it is.
        if (commonPrefix == null) return lines;

        while (i.hasNext())
        {
            String next = i.next();
            Matcher m = commonPrefix.matcher(next);
            if (m.find())
            {
                result.add(next.substring(m.end()));
            } 
            else
            {
                // Stripping is all or nothing: a single line without the prefix, such as a blank
                // "\n" inside a "//" block, returns the original lines. Because of ^\s+, a prefix
                // at column 0 never matches.
                return lines;
            }
        }
        return result;
    }
}
