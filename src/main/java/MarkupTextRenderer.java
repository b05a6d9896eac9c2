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
    public int charWidth;

    public static Vector lines; // Wrapped lines, followed by the offset and width records

    static final char BOLD_CHAR = 'b';
    static final char UNDERLINE_CHAR = 'u';
    static final char LINE_CHAR = 'l';
    static final char COLOR_CHAR = 'c';
    static final char DEFAULT_CHAR = 'd';

    static final int COLOR_BUFFER_SIZE = 8;

    private static final char escapeChar = '~';

    public static String currentLine;
    public static StringBuffer lineBuffer                              = new StringBuffer();
    public static StringBuffer lineOffsets                             = new StringBuffer();
    public static StringBuffer lineWidths                              = new StringBuffer();
    public static StringBuffer scratchBuffer  = new StringBuffer();
    public static StringBuffer textBuffer;
    public static Vector pendingLines;

    public int linesPerPage;
    public int lineHeight;
    public int currentColor;
    public static Vector lineColors;
    public boolean highlightLink = true;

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
        if (font != null)
        {
            return font.stringWidth(text);
        }
        else if (image != null) // Internal font.
        {
            // The internal font is fixed width: five characters at charWidth 6 measure 30.
            return text.length() * charWidth;
        }
        // Neither a font nor an internal font image is set.
        return -1;
    }

    /**
     * Clears all shared static state; wrapText only appends, and lineColors would otherwise keep
     * colours of earlier lines.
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
        // Runs numberToGet+1 times so curNumberIdx lands on the space before the wanted number.
        // The index is zero-based and the text starts with a space: " 3 5 7" with 1 gives 5.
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

    private void drawUnderlined(String text, int x, int y, int lineOffset, Graphics g)
    {
        drawText(text, x, y, g);
        // A divisor of 1 draws the line at the bottom of the font height, 2 at half height through
        // the text.
        g.drawLine(x,
                y + font.getHeight() / lineOffset,
                x + g.getFont().stringWidth(text),
                y + font.getHeight() / lineOffset);
    }

    private static void drawText(String text, int x, int y, Graphics g) {
        g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Splits text at spaces and newlines into lines whose width without markup fits width. Lines
     * are appended to the shared lines vector, followed by one string of per-line space counts and
     * one of per-line markup widths, each number preceded by a space. Results accumulate across
     * calls until reset().
     */
    public final Vector wrapText(String text, int width)
    {
        final int length = text.length();
        int index1 = 0;
        int nextIndex = 0;
        int spaceIndex1 = 0;
        int spaceCount = 0;
        int recentIndex = 0;
        int recentFactor = 0;
        int recentCharWidth = 0;
        int recentRemoveCharIdx = 0;
        int widthNoChars = 0;
        int charWidthNoChar = 0;
        int widthWithNoChars = 0;
        int newLineIndex = 0;
        int boldCharWidth = measureWidth("~" + (char)BOLD_CHAR);
        int underlineCharWidth = measureWidth("~" + (char)UNDERLINE_CHAR);
        int defaultCharWidth = measureWidth("~" + (char)DEFAULT_CHAR);
        int lineCharWidth = measureWidth("~" + (char)LINE_CHAR);
        int colorCharWidth = measureWidth("~" + (char)COLOR_CHAR);

        lineBuffer.setLength(0);
        if (length != 0)
        {
            int currentIndex2 = 0;
            while (currentIndex2 < length)
            {
                index1 = text.indexOf('\n', currentIndex2);
                spaceIndex1 = text.indexOf(' ', currentIndex2);
                if (index1 == -1 && spaceIndex1 == -1)
                {
                    recentIndex = length;
                }
                else
                {
                    if (index1 != -1 && spaceIndex1 != -1)
                    {
                        if (index1 < spaceIndex1)
                        {
                            recentIndex = index1;
                            newLineIndex = 1;
                        }
                        if (index1 > spaceIndex1)
                        {
                            recentIndex = spaceIndex1;
                            spaceCount++;
                        }
                    }
                }
                if (index1 != -1 && spaceIndex1 == -1)
                {
                    recentIndex = index1;
                    newLineIndex = 1;
                }
                if (index1 == -1 && spaceIndex1 != -1)
                {
                    recentIndex = spaceIndex1;
                    spaceCount++;
                }
                if (index1 == -1 && spaceIndex1 == -1)
                {
                    lineBuffer.append(text.substring(nextIndex, recentIndex));
                }
                else
                {
                    lineBuffer.append(text.substring(nextIndex, recentIndex+1));
                }
                charWidthNoChar = 0;
                int widthNoChars2 = 0;
                // Each ~ code adds its own width (and for colours that of its argument) to
                // charWidthNoChar, which is subtracted below to give the visible width.
                while (lineBuffer.toString().indexOf(escapeChar, widthNoChars2) != -1)
                {
                    widthNoChars = lineBuffer.toString().indexOf(escapeChar, widthNoChars2);
                    // A ~ that ends the buffer has no code after it and counts as unknown markup.
                    char c = widthNoChars+1 < lineBuffer.length() ? lineBuffer.toString().charAt(widthNoChars+1) : ' ';
                    if (widthNoChars != -1)
                    {
                        switch(c)
                        {
                            case BOLD_CHAR:
                                charWidthNoChar += boldCharWidth;
                                widthNoChars2 = widthNoChars+1;
                                break;
                            case LINE_CHAR:
                                charWidthNoChar += lineCharWidth;
                                widthNoChars2 = widthNoChars+1;
                                break;
                            case UNDERLINE_CHAR:
                                charWidthNoChar += underlineCharWidth;
                                widthNoChars2 = widthNoChars+1;
                                break;
                            case COLOR_CHAR:
                                // A ~c tag is followed by COLOR_BUFFER_SIZE characters that are
                                // never drawn, so their width is subtracted as well; the buffer
                                // must hold that many characters after the tag.
                                String toCount = lineBuffer.toString().substring(widthNoChars + 2, widthNoChars + COLOR_BUFFER_SIZE + 2);
                                charWidthNoChar += colorCharWidth + measureWidth(toCount);
                                widthNoChars2 = widthNoChars+1;
                                break;
                            case DEFAULT_CHAR:
                                charWidthNoChar += defaultCharWidth;
                                widthNoChars2 = widthNoChars+1;
                                break;
                            default:
                                // Unknown markup is skipped so the search moves on.
                                widthNoChars2 = widthNoChars+1;
                                break;
                        }
                    }
                }
                widthWithNoChars = measureWidth(lineBuffer.toString());
                // A buffer over the width is emitted as it stands only when it holds a single word
                // (at most the one delimiter space counted), so an overlong word gets a line of
                // its own instead of being split.
                if (widthWithNoChars - charWidthNoChar > width && (spaceCount == 0 || spaceCount == 1))
                {
                    if (lineBuffer.toString().charAt(lineBuffer.toString().length()-1) == ' ')
                        spaceCount--;
                    if (spaceCount == 0)
                    {
                        // A newline right after the word ends this line as well, so it is dropped
                        // as on a line that fits.
                        if (newLineIndex != 0)
                        {
                            lineBuffer.setLength(lineBuffer.length()-1);
                            newLineIndex = 0;
                        }
                        lines.addElement(lineBuffer.toString());
                        lineOffsets.append(" ").append(Integer.toString(recentFactor));
                        lineWidths.append(" ").append(Integer.toString(recentCharWidth));

                        lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                }
                widthWithNoChars = measureWidth(lineBuffer.toString());
                if (widthWithNoChars - charWidthNoChar <= width)
                {
                    currentLine = lineBuffer.toString();
                    // These keep the space count and markup width of the last buffer that fit;
                    // they are the records written when that line is emitted.
                    recentFactor = spaceCount;
                    recentCharWidth = charWidthNoChar;
                    // A leading space left from the previous break is dropped and not counted.
                    if (currentLine.length() > 1 && currentLine.charAt(0) == ' ')
                    {
                        currentLine = currentLine.substring(1, currentLine.length());
                        recentFactor--;
                    }
                    if (currentLine.length() != 0 && currentLine.charAt(currentLine.length()-1) == ' ')
                        recentFactor--;
                    if (newLineIndex != 0)
                    {
                        // A buffer holding only the newline yields an empty line, so blank lines
                        // are kept.
                        if (currentLine.length()-1 == 0)
                            currentLine = " ";
                        currentLine = currentLine.substring(0, currentLine.length()-1);
                        lines.addElement(currentLine);
                        lineOffsets.append(" ").append(Integer.toString(recentFactor));
                        lineWidths.append(" ").append(Integer.toString(recentCharWidth));

                        newLineIndex = 0;
                        lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                    recentRemoveCharIdx = recentIndex;
                    nextIndex = recentIndex + 1;
                    currentIndex2 = recentIndex+1;

                    continue;
                }
                else
                {
                    lines.addElement(currentLine);
                    lineOffsets.append(" ").append(Integer.toString(recentFactor));
                    lineWidths.append(" ").append(Integer.toString(recentCharWidth));

                    lineBuffer.setLength(0);
                    spaceCount = 0;
                    // The word that made the line too wide was already appended, so scanning
                    // restarts just after the last delimiter that still fit, and that word begins
                    // the next line.
                    nextIndex = recentRemoveCharIdx+1;
                    currentIndex2 = recentRemoveCharIdx+1;
                    continue;
                }
            }
            // Text that ends in a newline has already emitted its last line and emptied the buffer.
            if (lineBuffer.length() > 0)
            {
                lines.addElement(currentLine);
                if (currentLine.length() != 0 && currentLine.charAt(currentLine.length()-1) == ' ')
                {
                    spaceCount--;
                }
                lineOffsets.append(" ").append(Integer.toString(spaceCount));
                lineWidths.append(" ").append(Integer.toString(charWidthNoChar));
                lineBuffer.setLength(0);
            }
            lines.addElement(lineOffsets.toString());
            lines.addElement(lineWidths.toString());
        }
        return lines;
    }

    private void drawMarkedLine(String text, int x, int y, int relativeLineNum, int absoluteLineNum,
                                int pagePos, Graphics g)
    {
        int i = 0;
        char c = ' ';
        int oldColor = g.getColor();
        g.getFont();
        int newColor;
        currentLine = text;
        String toWrite = "";
        if (text.length() != 0)
        {
            int nextIndex = currentLine.indexOf("~");
            int nextIndex2 = currentLine.indexOf("~", nextIndex+1);
            int orderInCurLines = absoluteLineNum+pagePos;
            // lineColors holds, per line index, the colour in effect when that line starts, so a
            // ~c colour carries into following lines and a page drawn again starts in the same
            // colour. An entry is only appended when the index equals the current size, so lines
            // are first drawn in order.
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
            if (nextIndex == -1)
            {
                toWrite = text;
                // With nextIndex 0 and c still a space the loop runs once, matches no case, and
                // then finds no ~ from index 1.
                nextIndex = 0;
            }
            else
            {
                if (nextIndex2 == -1)
                {
                    nextIndex2 = currentLine.length();
                }
                toWrite = currentLine.substring(0, nextIndex);
                c = nextIndex + 1 < currentLine.length() ? currentLine.charAt(nextIndex + 1) : ' ';
                i = g.getFont().stringWidth(toWrite);
            }
            drawText(toWrite, x, y, g);
            while (nextIndex != -1)
            {
                switch (c) {
                    case BOLD_CHAR:
                        String k = currentLine.substring(nextIndex + 2, nextIndex2);
                        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        // The bold font stays on the Graphics until a ~d segment, so advances are
                        // measured with the Graphics' font.
                        g.setFont(boldFont);
                        drawText(k, x + i, y, g);
                        i += g.getFont().stringWidth(k);
                        break;
                    case UNDERLINE_CHAR:
                        k = currentLine.substring(nextIndex + 2, nextIndex2);
                        drawUnderlined(k, x + i, y, 1, g);
                        i += g.getFont().stringWidth(k);
                        break;
                    case COLOR_CHAR:
                        String colorTag = currentLine.substring(nextIndex + 2, nextIndex2);
                        // Characters 1 to 6 of the eight after ~c are parsed as a hexadecimal
                        // 0xRRGGBB colour; the visible text starts after all eight.
                        newColor = Integer.parseInt(colorTag.substring(1, 7), 16);
                        k = currentLine.substring(nextIndex + (COLOR_BUFFER_SIZE+2), nextIndex2);
                        g.setColor(newColor);
                        drawText(k, x + i, y, g);
                        i += g.getFont().stringWidth(k);
                        currentColor = newColor;
                        break;
                    case DEFAULT_CHAR:
                        k = currentLine.substring(nextIndex+2, nextIndex2);
                        g.setColor(oldColor);
                        g.setFont(font);
                        drawText(k, x + i, y, g);
                        i += g.getFont().stringWidth(k);
                        currentColor = oldColor;
                        break;
                    case LINE_CHAR:
                        k = currentLine.substring(nextIndex + 2, nextIndex2);
                        drawUnderlined(k, x + i, y, 2, g);
                        i += g.getFont().stringWidth(k);
                        break;
                }
                nextIndex = currentLine.indexOf("~", nextIndex+1);
                // When no further ~ exists nextIndex is -1 and this reads charAt(0), which is in
                // range because the text is not empty; the loop then ends. A ~ that ends the line
                // reads as unknown markup.
                c = nextIndex + 1 < currentLine.length() ? currentLine.charAt(nextIndex + 1) : ' ';
                nextIndex2 = currentLine.indexOf("~", nextIndex+1);
                if (nextIndex2 == -1)
                    nextIndex2 = currentLine.length();
            }
            // Restores the caller's colour; the colour reached is kept in currentColor for the
            // next line.
            g.setColor(oldColor);
        }
        // A line with empty text still records a colour so later indices stay aligned with line
        // numbers.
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
        int lineStep = lineHeight + lineOffset;
        // lineHeight 12 and lineOffset 2 give 14-pixel steps, so a 100-pixel page holds 7 lines.
        // lineHeight is not set in this class.
        linesPerPage = maxHeight / lineStep;
        // The last two elements of a wrapText result are the space-count and markup-width records,
        // not lines.
        int pageLines = page.size()-2;
        int i = 0;
        // Markup width per line, read with parseNthInt.
        String lineData = page.elementAt(page.size()-1).toString();
        // Text at least a page long is drawn from pageIndex until the page or the text runs out.
        if (pageLines >= linesPerPage)
        {
            for (i = 0;
                 i < linesPerPage && i+pageIndex < pageLines;
                 i++)
            {
                int offset = 0;
                if (alignment == 1)
                {
                    // Markup is measured but not drawn, so its width from the last record is added
                    // back. With maxWidth 100, a measured 80 and 20 of markup, offset is 40 and
                    // the line starts 20 pixels in.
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
        // drawMarkedLine can leave the bold font set on the Graphics; this puts font back.
        g.setFont(font);
    }
}
