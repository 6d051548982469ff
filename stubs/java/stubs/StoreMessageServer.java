// Stand-in for NetPerform's StoreMessage service (the config's core.lz.01 + /Services/StoreMessage/UploadData), on
// loopback: it reads the message's header, un-masks its tags with the checksum, checks the checksum, keeps the message
// and answers with the status and the length it read, as UploadTask and ServerResponseParser expect. The report
// itself is encrypted for the maker's key and is kept as it came.
package stubs;

import com.google.gson.JsonObject;
import com.tm.consent.DataCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreMessageServer extends LoopbackServer {

    /** A message the service kept: its tags, by their hex code, and its encrypted report. */
    public static final class Message {
        public final Map<String, String> tags = new HashMap<>();
        public String report;

        /** A tag's value read as text. */
        public String text(String tag) {
            String hex = tags.get(tag);
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public final List<Message> messages = new CopyOnWriteArrayList<>();

    public StoreMessageServer(int port) throws IOException {
        super(port);
    }

    @Override
    protected Object answer(String method, String path, Map<String, String> query, String body) {
        JsonObject answer = new JsonObject();
        try {
            String header = body.substring(0, 20);
            int end = 20 + 2 * Integer.parseInt(header.substring(16), 16);
            String checksum = body.substring(end, end + 16);
            String tags = DataCodec.xorHexWithSeed(body.substring(20, end), Long.parseUnsignedLong(checksum, 16));
            if (!path.endsWith("StoreMessage/UploadData") || !header.startsWith("00E6")
                    || !DataCodec.crc64HexOfString(header + tags, 0).equalsIgnoreCase(checksum)) {
                throw new IllegalArgumentException("Bad message");
            }
            Message message = new Message();
            for (int i = 0; i < tags.length(); ) {
                int length = 2 * Integer.parseInt(tags.substring(i + 2, i + 4), 16);
                message.tags.put(tags.substring(i, i + 2), tags.substring(i + 4, i + 4 + length));
                i += 4 + length;
            }
            message.report = body.substring(end + 16);
            messages.add(message);
            answer.addProperty("status", 200);
            answer.addProperty("length", body.length());
        } catch (RuntimeException e) {
            answer.addProperty("status", 400);
        }
        return answer;
    }
}
