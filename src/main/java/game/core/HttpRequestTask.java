/*
 * Runs one blocking HTTP POST per task on whatever thread calls run, choosing by requestType among
 * status, extra, language and message fetches. Each fetch goes through sendRequest. It frames the
 * body behind three 0x05 markers, a length, a type byte and zedId, then strips the same framing
 * from the reply and returns an in-memory stream that starts at the reply type byte. A SERVER_OK
 * type is decoded by the fetch itself and other types go to handleResponse; either way the outcome
 * lands in status and responseStream for the caller to read after run returns. serverUrl and
 * loadAppProperties must be set up before any task runs, and rawLog and textLog are shared by all
 * tasks and rebuilt on each request.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.mahjong.GameMIDlet;

public final class HttpRequestTask implements Runnable {

    /**
     * Reply type codes, read as the first byte after the reply framing; handleResponse copies the
     * matching value into status.
     */
    public static final int SERVER_OK = 0;
    public static final int BAD_RESPONSE = 1;
    public static final int NOT_REGISTERED = 2;
    public static final int EULA = 3;
    public static final int LOGO = 4;
    public static final int NOTHING_FOR_YOU = 5;
    public static final int SERVER_ERROR = 6;
    public static final int SERVER_INSPECTION = 7;
    //
    public static final int MESSAGE = 0;
    /**
     * requestType values chosen by run; any other value makes run do nothing and leaves status at
     * its initial SERVER_ERROR.
     */
    public static final int LANGUAGE = 1;
    public static final int STATUS = 2;
    public static final int EXTRA = 3;
    //
    public static final byte LANGUAGE_REQUEST = (byte) 8;
    //
    public static final int TCP_CONNECT_ERROR = 0xfffffffb;
    /**
     * Markers put into a one-byte responseStream when a fetch throws; cast to byte they become -2,
     * -1, -3 and -4, and TCP_CONNECT_ERROR becomes -5.
     */
    public static final int SERVER_STATUS_ERROR = 0xfffffffe;
    public static final int LANGUAGE_ERROR = 0xffffffff;
    public static final int EXTRA_ERROR = 0xfffffffd;
    public static final int MESSAGE_ERROR = 0xfffffffc;
    //
    private byte messageId = 0;
   	//
    public int requestType = 0;
    /**
     * Caller-built payload, written verbatim after the header; sendRequest closes it once sent.
     */
    public ByteArrayOutputStream requestBody;
    //'0', '1', '2', '3', '4', '5' is the error code sent by the server
    public int status = SERVER_ERROR;	//client status
    /**
     * Result for the caller: the payload after the type byte on success, logo or legal bytes, or a
     * single error byte.
     */
    public ByteArrayInputStream responseStream;
    //Length read after the three 0x05 header bytes
    public long contentLength;
    //Display request/response
    
    public static StringBuffer rawLog = new StringBuffer(),
    						textLog = new StringBuffer();


    //Http
    public HttpConnection connection = null;
    /**
     * zedId and pgUrl are filled by loadAppProperties; serverUrl is opened by sendRequest but not
     * assigned in this class, so it must be set before run.
     */
    public static String zedId;
    public static String serverUrl;
    public static String pgUrl;

	/**
	 * Both flags change only in loadAppProperties.
	 */
	public static boolean primaryFlag = false,
     secondaryFlag = false;

    /**
     * type selects the fetch that run performs; the body is sent unchanged after the header.
     */
    public HttpRequestTask(int type, ByteArrayOutputStream requestBody) {
        requestType = type;
        this.requestBody = requestBody;
    }

    public final void run() {
        switch (requestType) {
            case STATUS:
                fetchStatus();
                break;

            case MESSAGE:
                fetchMessage();
                break;

            case LANGUAGE:
                fetchLanguage();
                break;

            case EXTRA:
                fetchExtra();
                break;

        }
    }

    private void fetchLanguage() {
        try {
            DataInputStream dis;
            int type;
            // read returns the first byte as 0 to 255, so the synthetic SERVER_ERROR reply from a
            // failed connection arrives as 6 and goes to handleResponse. contentLength counts the
            // type byte, so contentLength - 1 payload bytes remain; for a 20-byte reply, 19 are
            // copied.
            if ((type = (dis = sendRequest(LANGUAGE_REQUEST, LANGUAGE, requestBody)).read()) == SERVER_OK) {
                byte[] response = new byte[(int) contentLength - 1];
                for (int i = 0; i < response.length; i++) {
                    response[i] = dis.readByte();
                }
                responseStream = new ByteArrayInputStream(response);
                status = SERVER_OK;
            } else {
                handleResponse(dis, type);
            }
            dis.close();
        } catch (Exception e) {
            // Any exception while reading, such as a reply shorter than contentLength, is reported
            // as one LANGUAGE_ERROR byte (-1).
            status = SERVER_ERROR;
            byte[] response = {(byte) LANGUAGE_ERROR};
            responseStream = new ByteArrayInputStream(response);

        }
    }

    private void fetchStatus() {
        try {
            DataInputStream dis;
            int type;
            // A status check carries no payload: a SERVER_OK type byte is the whole answer.
            if ((type = (dis = sendRequest((byte) 1, STATUS, requestBody)).read()) == SERVER_OK) {
                status = SERVER_OK;
            } else {
                handleResponse(dis, type);
            }
            dis.close();
        } catch (Exception e) {
            status = SERVER_ERROR;
            byte[] response = {(byte) SERVER_STATUS_ERROR};
            responseStream = new ByteArrayInputStream(response);
        }
    }

    private void fetchExtra() {
        try {
            DataInputStream dis;
            int type;
            if ((type = (dis = sendRequest((byte) 3, EXTRA, requestBody)).read()) == SERVER_OK) {
                status = SERVER_OK;
                // Same layout as a language reply: the type byte, then contentLength - 1 payload
                // bytes.
                byte[] response = new byte[(int) contentLength - 1];
                for (int i = 0; i < response.length; i++) {
                    response[i] = dis.readByte();
                }
                responseStream = new ByteArrayInputStream(response);
            } else {
                handleResponse(dis, type);
            }
            dis.close();
        } catch (Exception e) {
            status = SERVER_ERROR;
            byte[] response = {(byte) EXTRA_ERROR};
            responseStream = new ByteArrayInputStream(response);
        }
    }

    private void fetchMessage() {
        try {
            DataInputStream dis;
            int type;
            if ((type = (dis = sendRequest(LANGUAGE_REQUEST, MESSAGE, requestBody)).read()) == SERVER_OK) {
                // A message reply carries the new message id right after the type byte, hence
                // contentLength - 2 payload bytes. The id is saved so the next message request
                // sends it back.
                messageId = dis.readByte();
                byte[] response = new byte[(int) contentLength - 2];
                for (int i = 0; i < response.length; i++) {
                    response[i] = dis.readByte();
                }
                responseStream = new ByteArrayInputStream(response);
                status = SERVER_OK;
                saveMessageId();
            } else {
                handleResponse(dis, type);
            }
            dis.close();
        } catch (Exception e) {
            status = SERVER_ERROR;
            byte[] response = {(byte) MESSAGE_ERROR};
            responseStream = new ByteArrayInputStream(response);
        }
    }

    /**
     * Builds and posts one request and returns the reply with its framing removed. It does not
     * throw for network or HTTP failures. A non-200 code yields the bytes SERVER_ERROR, -8, and a
     * caught exception yields SERVER_ERROR, -5. The fetch methods therefore read type 6, and
     * handleResponse stores the second byte as the error.
     */
    private DataInputStream sendRequest(byte type, int subtype, ByteArrayOutputStream body) {
        rawLog.delete(0,rawLog.length());
        textLog.delete(0,textLog.length());
        textLog.append("TXT: ");
        DataOutputStream stringDos = null;
        ByteArrayOutputStream requestStringOS;
        byte[] requestBytes;
        byte[] payload = body.toByteArray();
        int contentLen;
        try {
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // contentLen is the body size declared in Content-length. It is 44 fixed header bytes,
            // plus one for the 0x21 byte of a LANGUAGE_REQUEST, plus two (marker and id) for
            // MESSAGE or one (marker) for LANGUAGE, plus the payload. For a MESSAGE with a 10-byte
            // payload that is 44+1+2+10 = 57.
            contentLen = 44;// body text chunk header lenght
            if (type == LANGUAGE_REQUEST) {
            	contentLen++;
                if (subtype == MESSAGE) {
                    contentLen+=2;
                } else if (subtype == LANGUAGE) {
                	contentLen++;
                }

            }
            contentLen += payload.length;

            //Send Length
            connection.setRequestProperty("Content-length", String.valueOf(contentLen));
            //Send ASCII
            requestStringOS = new ByteArrayOutputStream();
            stringDos = new DataOutputStream(requestStringOS);

            stringDos.writeByte(5);
            stringDos.writeByte(5);
            stringDos.writeByte(5);

            // For the 57-byte example the field holds 50, since the three markers and the four
            // length bytes are excluded.
            stringDos.writeInt(contentLen - 7);// length after the markers and this field
            stringDos.writeByte(type);
            //Protocol Version
            stringDos.writeByte(0);

            //Send Header
            stringDos.write(zedId.getBytes());

            if (type == LANGUAGE_REQUEST) {
                stringDos.writeByte(0x21);
                if (subtype == MESSAGE) {
                    //Send MessageID
                    loadMessageId();
                    stringDos.writeByte(1);
                    stringDos.writeByte(messageId);
                } else if (subtype == LANGUAGE) {
                    stringDos.writeByte(2);
                }
            }

            //Send Body
            stringDos.write(payload);


            //Send request
            OutputStream os = connection.openDataOutputStream();
            requestBytes = requestStringOS.toByteArray();
            os.write(requestBytes, 0, requestBytes.length);
            //Close streams
            stringDos.close();
            requestStringOS.close();
            body.close();
            os.flush();
            os.close();
            //Retrive response from the server
            int responseCode;
            // Only HTTP 200 is parsed; any other code falls through to the synthetic error reply
            // below.
            if ((responseCode = connection.getResponseCode()) == HttpConnection.HTTP_OK) {
                contentLength = -1;
                InputStream is = connection.openInputStream();
                DataInputStream dis = new DataInputStream(is);

                //Read the content header
                int currentByte;
                // h counts consecutive 0x05 bytes and any other byte resets it, so the length is
                // read right after the first run of three markers. For bytes 5 5 7 5 5 5, the
                // length is read after the sixth byte.
                int h = 0;
                while (h != 3 && (currentByte = is.read()) != -1) {
                    rawLog.append(currentByte);
                    rawLog.append(' ');
                    textLog.append(Character.toUpperCase((char)currentByte));
                    if (currentByte == 0x05) {
                        h++;
                        if (h == 3) {
                            // dis wraps is, so readInt continues from the same position in the
                            // reply.
                            contentLength = dis.readInt();
                        }
                    } else {
                        h = 0;
                    }
                }
                rawLog.append("-LEN ").append(contentLength).append(' ');

                // -1 means the input ended before three markers were seen, or the length field
                // itself was -1; whatever input remains is returned unparsed.
                if (contentLength == -1L) {//Response header not found
                    rawLog.append("PWHEADER NOT FOUND");
                    ByteArrayOutputStream unknownOs = new ByteArrayOutputStream();
                    while ((currentByte = is.read()) != -1) {
                        unknownOs.write(currentByte);
                        rawLog.append(currentByte);
                        rawLog.append(' ');
                        textLog.append(Character.toUpperCase((char)currentByte));
                    }
                    //Close and free system streams
                    dis.close();
                    is.close();
                    dis = new DataInputStream(new ByteArrayInputStream(unknownOs.toByteArray()));
                    return dis;
                }

                //content length found
                if (contentLength < 0L) {
                    // Any other negative length is rejected. The IOException lands in the catch
                    // below and becomes the connection error reply.
                    throw new IOException();
                }
                ByteArrayOutputStream retOs = new ByteArrayOutputStream();
                // Copies at most contentLength bytes and stops early at end of input.
                // contentLength is then overwritten with the count actually read, so the fetch
                // methods size their arrays from real data; if the server declared 20 but sent 12,
                // contentLength becomes 12.
                while (retOs.size() < contentLength && (currentByte = is.read()) != -1) {
                    retOs.write(currentByte);
                    rawLog.append((byte) currentByte);
                    rawLog.append(' ');
                    textLog.append(Character.toUpperCase((char)(byte) currentByte));
                }
                byte[] retBytes = retOs.toByteArray();
                retOs.close();
                contentLength = retBytes.length;


                //Wrap in input stream
                ByteArrayInputStream retStream = new ByteArrayInputStream(retBytes);

                //Close and free system streams
                dis.close();
                is.close();
                //Wrap again in data input stream
                dis = new DataInputStream(retStream);

                return dis;
            } else {//Http bad response
                // -8 is stored as the error byte; the HTTP code itself is kept only in rawLog.
                status = SERVER_ERROR;
                byte[] error = new byte[2];
                error[0] = (byte) SERVER_ERROR;
                error[1] = (byte) -8;
                //Wrap data inside a stream
                rawLog.append(responseCode);
                responseStream = new ByteArrayInputStream(error);
                DataInputStream dis = new DataInputStream(responseStream);
                return dis;
            }
        } catch (Exception e) {//tcp or connection error
            status = SERVER_ERROR;
            byte[] error = new byte[2];
            error[0] = (byte) SERVER_ERROR;
            error[1] = (byte) TCP_CONNECT_ERROR;
            responseStream = new ByteArrayInputStream(error);

            try {
                //Close  system streams
                stringDos.close();
                connection.close();
            } catch (IOException ce) {
                status = SERVER_ERROR;
            }
            DataInputStream dis = new DataInputStream(responseStream);
            return dis;
        }
    }

    /**
     * Maps a non-OK reply type onto status and, for types that carry data, reads it from dis. LOGO
     * and EULA take the remaining contentLength - 1 bytes, and SERVER_ERROR takes one error byte.
     * Types without a case leave status unchanged. Read failures propagate to the calling fetch,
     * whose catch turns them into its one-byte error.
     */
    private void handleResponse(DataInputStream dis, int responseType) throws Exception {
        switch (responseType) {
            case BAD_RESPONSE:
                status = BAD_RESPONSE;
                break;

            case LOGO:
                status = LOGO;
                byte[] logoBytes = new byte[(int) contentLength - 1];
                for (int i = 0; i < logoBytes.length; i++) {
                    logoBytes[i] = dis.readByte();
                }
                responseStream = new ByteArrayInputStream(logoBytes);
                break;

            case NOT_REGISTERED:
                status = NOT_REGISTERED;
                break;

            case NOTHING_FOR_YOU:
                status = NOTHING_FOR_YOU;
                break;

            case SERVER_INSPECTION:
                status = SERVER_INSPECTION;
                break;

            case SERVER_ERROR:
                status = SERVER_ERROR;
                byte[] errorByte = new byte[1];
                // For replies synthesized by sendRequest this byte is -8 or -5; from the server it
                // is the byte that follows the type.
                errorByte[0] = dis.readByte();
                responseStream = new ByteArrayInputStream(errorByte);
                break;

            case EULA:
                status = EULA;
                byte[] legalBytes = new byte[(int) contentLength - 1];
                for (int i = 0; i < legalBytes.length; i++) {
                    legalBytes[i] = dis.readByte();
                }
                responseStream = new ByteArrayInputStream(legalBytes);
                break;

        }
    }

    //Reads a string prefixed by its length in one byte
    public static String readString(ByteArrayInputStream bais) {
        // The length is read unsigned, so a string holds 0 to 255 bytes, decoded with the platform
        // default charset. On a short stream the exception is printed and null is returned.
        String result=null;
        try {
            DataInputStream dis = new DataInputStream(bais);
            int length = dis.readUnsignedByte();
            byte[] byteAscii = new byte[length];
            for (int i = 0; i < length; i++) {
                byteAscii[i] = dis.readByte();
            }
            result = new String(byteAscii);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores messageId as a single byte in the record idMensaje; failures are only printed, so the
     * next request may send an older id.
     */
    private void saveMessageId() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(messageId);
            MahjongScreen.writeRecord("idMensaje", bos);
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id written by saveMessageId. With no record the id is 0, and a failed read also
     * resets it to 0 and writes that 0 back.
     */
    private void loadMessageId() {
        try {
            DataInputStream dis;
            if ((dis = MahjongScreen.openRecordStream("idMensaje")) != null) {
                messageId = dis.readByte();
            } else {
                messageId = 0;
            }
        } catch (Exception e) {
            messageId = 0;
            saveMessageId();
        }
    }

    /**
     * Needs both zedid and pg_url; if either is missing it returns early and the flags keep their
     * previous values. Otherwise both flags are taken from the fixed string "11" and so become
     * true.
     */
    public static void loadAppProperties(MIDlet m) {

        zedId  = m.getAppProperty("zedid");
        //Url
        pgUrl = m.getAppProperty("pg_url");
        //Flags
        if (zedId == null || pgUrl == null) {
            return;
        }

        m.getAppProperty("sflags");
        String flags = "11";
        primaryFlag = flags.charAt(0) == '1';
        secondaryFlag = flags.charAt(1) == '1';
    }
	public static String buildUrl(int urlIndex)
	{
		StringBuffer url = new StringBuffer("http://")
		.append(pgUrl)
		.append("/pg/");
		switch (urlIndex) {
			case 0:
				url.append("mi");
				break;
			case 1:
				url.append("gw");
				break;
		}
		return url.toString();
	}
}
