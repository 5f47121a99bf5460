/*
 * SDPParser creates one of these per m= line and passes each following line to addLine until the
 * next m= line. The initial flags record what the parsed direction said. The requested flags, set
 * through changeMediaConnectionType, decide what toString writes.
 */
package io.torberen.torberen_android_framework.PeerConnection.SDP;

import java.util.ArrayList;

/**
 * One m= section. Its direction attribute is parsed out and rebuilt from the requested flags in
 * toString, and the other lines are kept in order. A section with neither a direction line nor a
 * request, such as a data channel, is written without one.
 */
public class Media
{
    /**
     * Chosen by substring on the m= line, checking audio, then video, then data; it stays null if
     * none matches.
     */
    private SDPParser.mediaType type;
    private ArrayList<String> attributes = new ArrayList<>();
    private String mediaLine;
    private boolean initialRecvFlag = false;
    private boolean initialSendFlag = false;
    private boolean requestedRecv = false;
    private boolean requestedSend = false;
    private boolean hasDirection = false;

    Media(String line)
    {

        mediaLine = line;
        // For example, "m=video 9 UDP/TLS/RTP/SAVPF 96" gives VIDEO.
        if (mediaLine.contains("audio"))
            type = SDPParser.mediaType.AUDIO;
        else if (mediaLine.contains("video"))
            type = SDPParser.mediaType.VIDEO;
        else if (mediaLine.contains("data"))
            type = SDPParser.mediaType.DATA;
    }

    /**
     * Returns true only for the four direction values, after loading both the initial and the
     * requested flags; with several direction lines the last one wins. For example, "recvonly"
     * sets recv true and send false.
     */
    private boolean parseDirection(String direction)
    {
        switch (direction)
        {
            case "sendrecv":
                initialRecvFlag = true;
                initialSendFlag = true;
                break;
            case "recvonly":
                initialRecvFlag = true;
                initialSendFlag = false;
                break;
            case "sendonly":
                initialRecvFlag = false;
                initialSendFlag = true;
                break;
            case "inactive":
                initialRecvFlag = false;
                initialSendFlag = false;
                break;
            // Any other value is kept as a plain attribute and leaves both flags unchanged.
            default:
                return false;
        }
        requestedRecv = initialRecvFlag;
        requestedSend = initialSendFlag;
        hasDirection = true;
        return true;
    }

    /**
     * A consumed direction line is not stored, so on output it moves to just after the m= line.
     * All other lines, including those not starting with a=, keep their order.
     */
    void addLine(String line)
    {
        if (line == null)
            return;
        if (line.startsWith("a=")) {
            if (parseDirection(line.substring(2)))
                return;
        }
        attributes.add(line);
    }

    public boolean initialRecv()
    {
        return initialRecvFlag;
    }

    public boolean initialSend()
    {
        return initialSendFlag;
    }

    public boolean is(SDPParser.mediaType type)
    {
        return type == this.type;
    }

    /**
     * Setting either side also sets hasDirection, so requesting neither later writes a=inactive.
     */
    public void setRequestedRecv(boolean request)
    {
        requestedRecv = request;
        hasDirection = true;
    }

    public void setRequestedSend(boolean request)
    {
        requestedSend = request;
        hasDirection = true;
    }

    @Override
    public String toString() {
        // For example, requested recv without send writes a=recvonly; with no direction and no
        // request, no direction line is added.
        StringBuilder builder = new StringBuilder(mediaLine + "\r\n");
        if (requestedRecv && requestedSend)
            builder.append("a=sendrecv\r\n");
        else if (requestedRecv)
            builder.append("a=recvonly\r\n");
        else if (requestedSend)
            builder.append("a=sendonly\r\n");
        else if (hasDirection)
            builder.append("a=inactive\r\n");
        for (int i = 0; i < attributes.size(); ++i)
        {
            builder.append(attributes.get(i));
            builder.append("\r\n");
        }
        return builder.toString();
    }
}
