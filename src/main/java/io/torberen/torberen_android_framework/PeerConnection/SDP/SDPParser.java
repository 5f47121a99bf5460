/*
 * Splits an SDP on CRLF and keeps the lines before the first m= line as session header lines. The
 * remaining lines go to Media sections. Callers can then change the direction for one media type
 * and rebuild the text.
 */
package io.torberen.torberen_android_framework.PeerConnection.SDP;

import java.util.ArrayList;

public class SDPParser
{
    private final ArrayList<String> headerLines = new ArrayList<>();
    private final ArrayList<Media> mediaSections = new ArrayList<>();

    public SDPParser(String sdp)
    {
        // split drops trailing empty strings, so a final CRLF adds no empty line; toString puts
        // CRLF after every line, so the output ends with one.
        String[] lines = sdp.split("\r\n");
        Media section = null;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                section = new Media(line);
                mediaSections.add(section);
            } else if (section != null) {
                section.addLine(line);
            } else {
                headerLines.add(line);
            }
        }
    }

    /**
     * Applies to every section of the given type, so two video sections both change.
     */
    public boolean changeMediaConnectionType(mediaType type, boolean recv, boolean send)
    {
        for (int i = 0; i < mediaSections.size(); ++i)
        {
            Media media = mediaSections.get(i);
            if (media.is(type))
            {
                media.setRequestedRecv(recv);
                media.setRequestedSend(send);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < headerLines.size(); ++i)
        {
            builder.append(headerLines.get(i)).append("\r\n");
        }
        for (int i = 0; i < mediaSections.size(); ++i)
        {
            builder.append(mediaSections.get(i).toString());
        }
        return builder.toString();
    }

    public enum mediaType
    {
        VIDEO,
        AUDIO,
        DATA
    }
}
