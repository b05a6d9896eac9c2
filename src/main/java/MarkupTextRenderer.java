/*
 * Breaks marked-up text into lines no wider than a pixel limit, and draws a page of those lines
 * with the ~ codes turned into bold, underline, a line through the middle, colour and
 * default-style changes. wrapText works word by word. It measures each growing line without its ~
 * codes, stores finished lines in the static lines Vector, then appends two space-separated
 * records: per-line space counts and per-line markup widths. drawPage reads that Vector, uses the
 * width record to centre lines, and hands each line to drawMarkedLine. drawMarkedLine draws the
 * line segment by segment and keeps a per-line colour list, so a colour set on one line carries
 * onto later lines. The lists and buffers are static and wrapText only appends to them, so reset
 * must run before new text is wrapped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *Wraps and draws text containing ~ markup for bold, underline, line, colour and default style.
 */
public final class MarkupTextRenderer
{
    public Font font; // Font used for measuring and default drawing
    public Font boldFont;
    public Image image = null; // Internal font
    /**
     * Fixed width of every character with the internal font image; measureWidth uses it only when
     * font is null.
     */
    public int charWidth;

    public static Vector lines; // Wrapped lines, followed by the offset and width records

    static final char BOLD_CHAR = 'b';
    static final char UNDERLINE_CHAR = 'u';
    static final char LINE_CHAR = 'l';
    static final char COLOR_CHAR = 'c';
    static final char DEFAULT_CHAR = 'd';

    /**
     * Length of the argument after ~c: its characters 1 to 6 are read as a hex colour, and the
     * visible text starts after all eight.
     */
    static final int COLOR_BUFFER_SIZE = 8;

    private static final char escapeChar = '~';

    /**
     * Scratch line shared by wrapText, where it holds the last buffer that still fit, and
     * drawMarkedLine, where it holds the line being drawn.
     */
    public static String currentLine;
    /**
     * Words gathered for the line being wrapped; wrapText empties it at its start and after each
     * emitted line.
     */
    public static StringBuffer lineBuffer                              = new StringBuffer();
    /**
     * One " n" entry per wrapped line, giving the number of spaces between its words; only reset
     * clears it.
     */
    public static StringBuffer lineOffsets                             = new StringBuffer();
    /**
     * One " n" entry per wrapped line, giving the pixel width of its ~ codes; drawPage reads these
     * to centre lines.
     */
    public static StringBuffer lineWidths                              = new StringBuffer();
    public static StringBuffer scratchBuffer  = new StringBuffer();
    public static StringBuffer textBuffer;
    public static Vector pendingLines;

    /**
     * Set by drawPage from the page height and the line step.
     */
    public int linesPerPage;
    /**
     * Must be set by the caller before drawPage; together with lineOffset it gives the vertical
     * step between lines.
     */
    public int lineHeight;
    /**
     * Colour in effect after the last drawn line's markup; drawMarkedLine records it as the
     * starting colour of the next line.
     */
    public int currentColor;
    /**
     * One decimal string per wrapped-line index, giving the colour in effect when that line
     * starts.
     */
    public static Vector lineColors;
    /**
     * When false, drawPage draws lines as raw text with the ~ codes visible.
     */
    public boolean highlightLink = true;

    /**
     * Replaces the shared static lists, so a new instance drops any lines or colour records left
     * by another.
     */
    public MarkupTextRenderer()
    {
        font = null;
        highlightLink = true;
        lines = new Vector();
        pendingLines = new Vector();
        lineColors = new Vector();
        textBuffer = new StringBuffer();

        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }


    /**
     *Set the font used for measuring and drawing, clearing the internal font image.
     *@param newFont the Font to use.
     */
    public final void setFont(Font newFont)
    {
        image = null;
        font = newFont;
    }


    /**
     *Return the width in pixels required to draw the given String, in the current font.
     *@param text the String to measure.
     *@return the required width.
     */
    private int measureWidth(String text)
    {
        // A Font takes priority. With the internal font, "~b" at a charWidth of 6 measures 12, and
        // with neither set every width is -1.
        if (font != null)
        {
            return font.stringWidth(text);
        }
        else if (image != null) // Internal font.
        {
            return text.length() * charWidth;
        }
        return -1;
    }

    /**
     * Empties every shared buffer and list, including the colour records; needed before new text
     * is wrapped, since wrapText appends to lines and to both records.
     */
    public static void reset()
    {
        textBuffer.setLength(0);
        lineColors.setSize(0);
        lines.setSize(0);
        pendingLines.setSize(0);
        lineBuffer.setLength(0);
        lineOffsets.setLength(0);
        lineWidths.setLength(0);
        scratchBuffer.setLength(0);

    }

    // Parses the integer following the given space in a space-separated list.
    private static int parseNthInt(String text, int numberToGet)
    {
        int curNumberIdx = 0;
        int nextNumberIdx = 0;
        int numbersSkipped = 0;
        // Each pass moves curNumberIdx to the next space, so after numberToGet+1 passes it sits on
        // the space before the wanted number. Example: for " 3 0 5" and 1, cur goes 0 then 2 with
        // next at 4, and "0" is parsed; for 2, next becomes -1 and the tail "5" is parsed.
        while (numbersSkipped <= numberToGet)
        {
            curNumberIdx = text.indexOf(" ", nextNumberIdx);
            nextNumberIdx = text.indexOf(" ", curNumberIdx+1);
            numbersSkipped++;
        }
        if (nextNumberIdx != -1)
        {
            return  Integer.parseInt(text.substring(curNumberIdx+1, nextNumberIdx));
        }
        return  Integer.parseInt(text.substring(curNumberIdx+1, text.length()));
    }

    /**
     * Draws the text, then a line at y plus the font height divided by lineOffset: 1 puts it at
     * the bottom for ~u, 2 through the middle for ~l. With a 12-pixel font these are y+12 and y+6.
     * The line length uses the Graphics' current font, which may be bold.
     */
    private void drawUnderlined(String text, int x, int y, int lineOffset, Graphics g)
    {
        drawText(text, x, y, g);
        g.drawLine(x,
                y + font.getHeight() / lineOffset,
                x + g.getFont().stringWidth(text),
                y + font.getHeight() / lineOffset);
    }

    private static void drawText(String text, int x, int y, Graphics g) {
        g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Each pass appends text up to and including the next space or newline. The buffer is kept
     * while its width minus its ~ code widths fits. When a word overflows a multi-word buffer, the
     * last fitting text is emitted and scanning restarts just after the last break that fit, so
     * the word begins the next line. Returns the shared lines Vector with the two records
     * appended; empty text appends nothing.
     */
    public final Vector wrapText(String text, int width)
    {
        final int length = text.length();
        int newlineIndex = 0;
        int lineStart = 0;
        int spaceIndex = 0;
        int spaceCount = 0;
        int breakIndex = 0;
        int fitSpaceCount = 0;
        int fitMarkupWidth = 0;
        int lastFitBreak = 0;
        int tildeIndex = 0;
        int markupWidth = 0;
        int bufferWidth = 0;
        int endsLine = 0;
        // Markup is not drawn, so the width of each two-character code is measured once here and
        // subtracted later.
        int boldCharWidth = measureWidth("~" + BOLD_CHAR);
        int underlineCharWidth = measureWidth("~" + UNDERLINE_CHAR);
        int defaultCharWidth = measureWidth("~" + DEFAULT_CHAR);
        int lineCharWidth = measureWidth("~" + LINE_CHAR);
        int colorCharWidth = measureWidth("~" + COLOR_CHAR);

        lineBuffer.setLength(0);
        if (length != 0)
        {
            int scanIndex = 0;
            while (scanIndex < length)
            {
                // breakIndex becomes the nearer of the next newline and the next space; endsLine
                // marks a newline break, and spaceCount counts space breaks on this line.
                newlineIndex = text.indexOf('\n', scanIndex);
                spaceIndex = text.indexOf(' ', scanIndex);
                if (newlineIndex == -1 && spaceIndex == -1)
                {
                    breakIndex = length;
                }
                else
                {
                    if (newlineIndex != -1 && spaceIndex != -1)
                    {
                        if (newlineIndex < spaceIndex)
                        {
                            breakIndex = newlineIndex;
                            endsLine = 1;
                        }
                        if (newlineIndex > spaceIndex)
                        {
                            breakIndex = spaceIndex;
                            spaceCount++;
                        }
                    }
                }
                if (newlineIndex != -1 && spaceIndex == -1)
                {
                    breakIndex = newlineIndex;
                    endsLine = 1;
                }
                if (newlineIndex == -1 && spaceIndex != -1)
                {
                    breakIndex = spaceIndex;
                    spaceCount++;
                }
                // The break character stays in the buffer; only the final piece of text has none.
                if (newlineIndex == -1 && spaceIndex == -1)
                {
                    lineBuffer.append(text.substring(lineStart, breakIndex));
                }
                else
                {
                    lineBuffer.append(text.substring(lineStart, breakIndex+1));
                }
                markupWidth = 0;
                int searchFrom = 0;
                // Each ~ code adds its own width (and for colours that of its argument) to
                // markupWidth, which is subtracted below to give the visible width.
                while (lineBuffer.toString().indexOf(escapeChar, searchFrom) != -1)
                {
                    tildeIndex = lineBuffer.toString().indexOf(escapeChar, searchFrom);
                    // A ~ that ends the buffer has no code after it and counts as unknown markup.
                    char c = tildeIndex+1 < lineBuffer.length() ? lineBuffer.toString().charAt(tildeIndex+1) : ' ';
                    if (tildeIndex != -1)
                    {
                        switch(c)
                        {
                            case BOLD_CHAR:
                                markupWidth += boldCharWidth;
                                searchFrom = tildeIndex+1;
                                break;
                            case LINE_CHAR:
                                markupWidth += lineCharWidth;
                                searchFrom = tildeIndex+1;
                                break;
                            case UNDERLINE_CHAR:
                                markupWidth += underlineCharWidth;
                                searchFrom = tildeIndex+1;
                                break;
                            case COLOR_CHAR:
                                // The eight-character colour argument after ~c is hidden as well,
                                // so its width is added too.
                                String toCount = lineBuffer.toString().substring(tildeIndex + 2, tildeIndex + COLOR_BUFFER_SIZE + 2);
                                markupWidth += colorCharWidth + measureWidth(toCount);
                                searchFrom = tildeIndex+1;
                                break;
                            case DEFAULT_CHAR:
                                markupWidth += defaultCharWidth;
                                searchFrom = tildeIndex+1;
                                break;
                            default:
                                // Unknown markup is skipped so the search moves on.
                                searchFrom = tildeIndex+1;
                                break;
                        }
                    }
                }
                bufferWidth = measureWidth(lineBuffer.toString());
                // A buffer that overflows with at most one space counted may be a single word.
                // Once its trailing space is discounted and no space is left, it cannot be split
                // and is emitted as an overlong line.
                if (bufferWidth - markupWidth > width && (spaceCount == 0 || spaceCount == 1))
                {
                    if (lineBuffer.toString().charAt(lineBuffer.toString().length()-1) == ' ')
                        spaceCount--;
                    if (spaceCount == 0)
                    {
                        // A newline right after the word ends this line as well, so it is dropped
                        // as on a line that fits.
                        if (endsLine != 0)
                        {
                            lineBuffer.setLength(lineBuffer.length()-1);
                            endsLine = 0;
                        }
                        // The records for this line take the values saved at the last fit.
                        lines.addElement(lineBuffer.toString());
                        lineOffsets.append(" ").append(Integer.toString(fitSpaceCount));
                        lineWidths.append(" ").append(Integer.toString(fitMarkupWidth));

                        lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                }
                // After a forced line the buffer is empty, so it fits below and that word's break
                // becomes lastFitBreak, consuming the word.
                bufferWidth = measureWidth(lineBuffer.toString());
                // Example with width 60: "to be " (30 px) fits and is kept. Adding "longer " makes
                // 70, so "to be " is emitted and scanning restarts after the space behind "be".
                if (bufferWidth - markupWidth <= width)
                {
                    currentLine = lineBuffer.toString();
                    // fitSpaceCount becomes the number of spaces between words: a leading space is
                    // cut and trailing spaces are taken off the count.
                    fitSpaceCount = spaceCount;
                    fitMarkupWidth = markupWidth;
                    if (currentLine.length() > 1 && currentLine.charAt(0) == ' ')
                    {
                        currentLine = currentLine.substring(1, currentLine.length());
                        fitSpaceCount--;
                    }
                    if (currentLine.length() != 0 && currentLine.charAt(currentLine.length()-1) == ' ')
                        fitSpaceCount--;
                    // A newline break emits the line at once without its newline character; a
                    // buffer holding only the newline becomes an empty line.
                    if (endsLine != 0)
                    {
                        if (currentLine.length()-1 == 0)
                            currentLine = " ";
                        currentLine = currentLine.substring(0, currentLine.length()-1);
                        lines.addElement(currentLine);
                        lineOffsets.append(" ").append(Integer.toString(fitSpaceCount));
                        lineWidths.append(" ").append(Integer.toString(fitMarkupWidth));

                        endsLine = 0;
                        lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                    // lastFitBreak is where the next line restarts if the next word does not fit.
                    lastFitBreak = breakIndex;
                    lineStart = breakIndex + 1;
                    scanIndex = breakIndex+1;

                    continue;
                }
                else
                {
                    // The overflowing word is left out of this line and re-read, since lineStart
                    // and scanIndex go back to just after the last break that fit.
                    lines.addElement(currentLine);
                    lineOffsets.append(" ").append(Integer.toString(fitSpaceCount));
                    lineWidths.append(" ").append(Integer.toString(fitMarkupWidth));

                    lineBuffer.setLength(0);
                    spaceCount = 0;
                    lineStart = lastFitBreak+1;
                    scanIndex = lastFitBreak+1;
                    continue;
                }
            }
            // Text that ends in a newline has already emitted its last line and emptied the buffer.
            if (lineBuffer.length() > 0)
            {
                // Emits the last fitting text, with the running spaceCount and markupWidth as its
                // records.
                lines.addElement(currentLine);
                if (currentLine.length() != 0 && currentLine.charAt(currentLine.length()-1) == ' ')
                {
                    spaceCount--;
                }
                lineOffsets.append(" ").append(Integer.toString(spaceCount));
                lineWidths.append(" ").append(Integer.toString(markupWidth));
                lineBuffer.setLength(0);
            }
            // The two records follow the lines, so the line count is the size minus 2.
            lines.addElement(lineOffsets.toString());
            lines.addElement(lineWidths.toString());
        }
        return lines;
    }

    /**
     * Draws the text before the first ~ in the line's starting colour. Then each ~ code's segment,
     * up to the next ~ or the line end, is drawn in its style, advancing offsetX by its width.
     * orderInCurLines is the line's index in the wrapped list; drawPage passes i and pageIndex. A
     * ~ followed by any other character draws nothing up to the next ~.
     */
    private void drawMarkedLine(String text, int x, int y, int relativeLineNum, int absoluteLineNum,
                                int pagePos, Graphics g)
    {
        int offsetX = 0;
        char c = ' ';
        // The Graphics colour on entry is what ~d restores and what is put back after the line.
        int oldColor = g.getColor();
        int newColor;
        currentLine = text;
        String toWrite = "";
        if (text.length() != 0)
        {
            int tildeIndex = currentLine.indexOf("~");
            int nextTilde = currentLine.indexOf("~", tildeIndex+1);
            int orderInCurLines = absoluteLineNum+pagePos;
            // Colour entries are appended in line order: one is added only when the list's size
            // equals this line's index, so lines must first be drawn in order for each to get one.
            // A line redrawn later starts in the colour recorded the first time.
            if (lineColors.size() == 0)
            {
                lineColors.addElement(Integer.toString(oldColor));
                currentColor = oldColor;
            }
            if (lineColors.size() == orderInCurLines)
            {
                lineColors.addElement(Integer.toString(currentColor));
            }
            if (lineColors.size() >= orderInCurLines)
            {
                g.setColor(Integer.parseInt(lineColors.elementAt(orderInCurLines).toString()));
            }
            if (tildeIndex == -1)
            {
                toWrite = text;
                // With tildeIndex 0 and c still a space the loop runs once, matches no case, and
                // then finds no ~ from index 1.
                tildeIndex = 0;
            }
            else
            {
                if (nextTilde == -1)
                {
                    nextTilde = currentLine.length();
                }
                toWrite = currentLine.substring(0, tildeIndex);
                c = tildeIndex + 1 < currentLine.length() ? currentLine.charAt(tildeIndex + 1) : ' ';
                offsetX = g.getFont().stringWidth(toWrite);
            }
            drawText(toWrite, x, y, g);
            while (tildeIndex != -1)
            {
                switch (c) {
                    case BOLD_CHAR:
                        String segment = currentLine.substring(tildeIndex + 2, nextTilde);
                        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        // The bold font stays on the Graphics until a ~d segment, so advances are
                        // measured with the Graphics' font.
                        g.setFont(boldFont);
                        drawText(segment, x + offsetX, y, g);
                        offsetX += g.getFont().stringWidth(segment);
                        break;
                    case UNDERLINE_CHAR:
                        segment = currentLine.substring(tildeIndex + 2, nextTilde);
                        drawUnderlined(segment, x + offsetX, y, 1, g);
                        offsetX += g.getFont().stringWidth(segment);
                        break;
                    case COLOR_CHAR:
                        String colorTag = currentLine.substring(tildeIndex + 2, nextTilde);
                        // Characters 1 to 6 of the argument, such as ff0000, give 0xff0000 (red);
                        // the visible text begins ten characters after the ~.
                        newColor = Integer.parseInt(colorTag.substring(1, 7), 16);
                        segment = currentLine.substring(tildeIndex + (COLOR_BUFFER_SIZE+2), nextTilde);
                        g.setColor(newColor);
                        drawText(segment, x + offsetX, y, g);
                        offsetX += g.getFont().stringWidth(segment);
                        // Saving the colour lets the following line start in it.
                        currentColor = newColor;
                        break;
                    case DEFAULT_CHAR:
                        segment = currentLine.substring(tildeIndex+2, nextTilde);
                        // ~d returns to the entry colour and the regular font, ending any bold.
                        g.setColor(oldColor);
                        g.setFont(font);
                        drawText(segment, x + offsetX, y, g);
                        offsetX += g.getFont().stringWidth(segment);
                        currentColor = oldColor;
                        break;
                    case LINE_CHAR:
                        segment = currentLine.substring(tildeIndex + 2, nextTilde);
                        drawUnderlined(segment, x + offsetX, y, 2, g);
                        offsetX += g.getFont().stringWidth(segment);
                        break;
                }
                tildeIndex = currentLine.indexOf("~", tildeIndex+1);
                // When no further ~ exists tildeIndex is -1 and this reads charAt(0), which is in
                // range because the text is not empty; the loop then ends. A ~ that ends the line
                // reads as unknown markup.
                c = tildeIndex + 1 < currentLine.length() ? currentLine.charAt(tildeIndex + 1) : ' ';
                nextTilde = currentLine.indexOf("~", tildeIndex+1);
                if (nextTilde == -1)
                    nextTilde = currentLine.length();
            }
            // Restores the entry colour; the font is left as it is, and drawPage resets it.
            g.setColor(oldColor);
        }
        // For an empty line the block above is skipped, so its colour entry is added here.
        if (lineColors.size() == absoluteLineNum+pagePos)
            lineColors.addElement(Integer.toString(currentColor));
    }

    /**
     *Draw wrapped lines to a Graphics object, starting at the given line index.
     *@param page The wrapped lines as returned by wrapText.
     *@param pageIndex The index of the first line to draw.
     *@param x The x-coordinate of the top-left page corner.
     *@param y The y-coordinate of the top-left page corner.
     *@param maxWidth The maximum length of lines on the page (pixels).
     *@param maxHeight The maximum height of the page.
     *@param g the graphics to draw to.
     *@param alignment 1 to centre the lines.
     *@param lineOffset Number of pixels between lines.
     */
    public final void drawPage(Vector page, int pageIndex, int x, int y, int maxWidth, int maxHeight,
                               Graphics g, int alignment, int lineOffset)
    {
        // lineHeight plus lineOffset must be positive. Example: maxHeight 100, lineHeight 12 and
        // lineOffset 2 give a 14-pixel step and 7 lines per page.
        int lineStep = lineHeight + lineOffset;
        linesPerPage = maxHeight / lineStep;
        // The last two elements are the records, not lines; lineData is the markup-width record.
        int pageLines = page.size()-2;
        int i = 0;
        String lineData = page.elementAt(page.size()-1).toString();
        // Both branches draw from pageIndex until the page is full or the lines run out; with
        // fewer lines than a page holds, the page limit is never reached.
        if (pageLines >= linesPerPage)
        {
            for (i = 0;
                 i < linesPerPage && i+pageIndex < pageLines;
                 i++)
            {
                int offset = 0;
                // Centring uses the visible width, which is the measured width minus the line's
                // markup width, and shifts by half the slack. Example: maxWidth 100 and a line
                // measured at 70, of which 10 is markup, give an offset of 40, so the line is
                // drawn at x+20.
                if (alignment == 1)
                {
                    offset = maxWidth -
                            measureWidth(page.elementAt(pageIndex+i).toString()) +
                            parseNthInt(lineData, pageIndex+i);
                }
                if (highlightLink)
                    drawMarkedLine(page.elementAt(pageIndex+i).toString(),
                            x + offset/2, y, i-pageIndex,i, pageIndex, g);
                else if (!highlightLink)
                {
                    drawText(page.elementAt(pageIndex+i).toString(),
                            x + offset/2, y, g);
                }
                y += lineStep;
            }
        }
        else
        {
            for (i = 0; i+pageIndex < pageLines; i++)
            {
                int offset = 0;
                if (alignment == 1)
                {
                    offset = maxWidth -
                            measureWidth(page.elementAt(pageIndex+i).toString()) +
                            parseNthInt(lineData, pageIndex+i);
                }
                if (highlightLink)
                    drawMarkedLine(page.elementAt(pageIndex+i).toString(),
                            x + offset/2, y, i-pageIndex,i, pageIndex, g);
                else if (!highlightLink)
                {
                    drawText(page.elementAt(pageIndex+i).toString(),
                            x + offset/2, y, g);
                }
                y += lineStep;
            }
        }
        // Restores the renderer's font, since a ~b segment leaves the Graphics in bold.
        g.setFont(font);
    }
}
