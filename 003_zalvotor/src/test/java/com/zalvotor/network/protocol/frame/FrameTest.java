/*
 * Round-trips protocol frames through serialize() and the parsing constructors that take a byte
 * array and its length, checking that every header field and payload survives. Each test builds a
 * frame field by field, serializes it, parses the bytes with the matching frame class and compares
 * the getters. The signalling tests also splice a hand-built element into the bytes, to check how
 * the parser walks information elements. The container test parses from a buffer longer than the
 * datagram.
 */
package com.zalvotor.network.protocol.frame;

import com.zalvotor.network.protocol.exception.InformationElementNotFoundException;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrameSubclass;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.frame.full.signaling.InformationElementType;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrameSubclass;
import com.zalvotor.network.protocol.frame.full.signaling.ie.AccessHash;
import com.zalvotor.network.protocol.frame.full.signaling.ie.AuthMethods;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CalledContext;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CalledNumber;
import com.zalvotor.network.protocol.frame.full.signaling.ie.CallingNumber;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Cause;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Jwt;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Refresh;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Username;
import com.zalvotor.network.protocol.frame.full.signaling.ie.Version;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FrameTest {

    @Test
    void headerCarriesFlagsCallNumbersTimestampAndSequence() {
        // The timestamp 0xFFFF_FFF0 sits just under the 32-bit limit, so it must come back as the
        // same positive long. A destination call number of 1027 needs more than one byte.
        CallControlFrame frame = new CallControlFrame((short) 28, false, (short) 1027, 0xFFFF_FFF0L,
                (short) 200, (short) 7, CallControlFrameSubclass.HANGUP);
        // Set after construction, yet serialize() must still carry it into the header.
        frame.setRetransmitted(true);
        byte[] data = frame.serialize();

        // A call control frame has no payload, so its bytes are the header alone.
        assertEquals(FullFrame.HEADER_LENGTH, data.length);
        // Full-frame bit, then the type at byte 10 as the receiver dispatches on it.
        assertNotEquals(0, data[0] & 0x80);
        assertEquals(CallControlFrame.TYPE, data[10]);
        // Parsing reads only as many bytes as the given length, here the whole array.
        CallControlFrame parsed = new CallControlFrame(data, data.length);
        assertEquals(28, parsed.getSourceCallNumber());
        assertEquals(1027, parsed.getDestinationCallNumber());
        assertTrue(parsed.isRetransmitted());
        assertEquals(0xFFFF_FFF0L, parsed.getTimestamp());
        assertEquals(200, parsed.getOSeqNo());
        assertEquals(7, parsed.getISeqNo());
        assertEquals(CallControlFrameSubclass.HANGUP, parsed.getCallControlSubclass());
    }

    @Test
    void signalingFrameCarriesItsInformationElements() throws Exception {
        SignalingFrame frame = new SignalingFrame((short) 25, false, (short) 0, 1234, (short) 0, (short) 0,
                SignalingFrameSubclass.REGREQ);
        // Every element type is added once. serialize() writes them after the header, and the
        // parser must find each one again by its type.
        frame.addInformationElement(new Username(10001));
        frame.addInformationElement(new Jwt(new byte[]{1, 2, 3}));
        // A 256-byte hash, the size of the RSA output in EncryptorTest, needs a length field wider
        // than one byte.
        frame.addInformationElement(new AccessHash(7, new byte[256]));
        frame.addInformationElement(new Refresh(180));
        frame.addInformationElement(new AuthMethods(4));
        frame.addInformationElement(new Version((short) 2));
        frame.addInformationElement(new CallingNumber(10001));
        frame.addInformationElement(new CalledNumber(1818));
        frame.addInformationElement(new CalledContext("m"));
        frame.addInformationElement(new Cause("Invalid token"));
        byte[] data = frame.serialize();

        SignalingFrame parsed = new SignalingFrame(data, data.length);
        assertEquals(SignalingFrameSubclass.REGREQ, parsed.getSignalingSubclass());
        assertEquals(10001, ((Username) parsed.getInformationElement(InformationElementType.USERNAME)).getUsername());
        assertArrayEquals(new byte[]{1, 2, 3}, ((Jwt) parsed.getInformationElement(InformationElementType.JWT_RESULT)).getToken());
        AccessHash hash = (AccessHash) parsed.getInformationElement(InformationElementType.ACCESS_HASH);
        assertEquals(7, hash.getKeyId());
        assertEquals(256, hash.getHash().length);
        assertEquals(180, ((Refresh) parsed.getInformationElement(InformationElementType.REFRESH)).getRefresh());
        assertEquals(4, ((AuthMethods) parsed.getInformationElement(InformationElementType.AUTHMETHODS)).getAuthMethod());
        assertEquals(2, ((Version) parsed.getInformationElement(InformationElementType.VERSION)).getVersion());
        assertEquals(10001, ((CallingNumber) parsed.getInformationElement(InformationElementType.CALLING_NUMBER)).getNumber());
        assertEquals(1818, ((CalledNumber) parsed.getInformationElement(InformationElementType.CALLED_NUMBER)).getNumber());
        assertEquals("m", ((CalledContext) parsed.getInformationElement(InformationElementType.CALLED_CONTEXT)).getContext());
        // The cause is read through a shortcut on the frame rather than by element type.
        assertEquals("Invalid token", parsed.getCause());
    }

    @Test
    void unknownElementsAreSkippedAndMissingOnesReported() throws Exception {
        SignalingFrame frame = new SignalingFrame((short) 25, false, (short) 50, 9, (short) 1, (short) 1,
                SignalingFrameSubclass.REGACK);
        frame.addInformationElement(new Refresh(60));
        // known holds the header followed by the Refresh element.
        byte[] known = frame.serialize();
        // An element of type 99 with two bytes of value, before the known one.
        byte[] data = new byte[known.length + 5];
        // The header is copied first, then the unknown element, then the rest of the original
        // body. The parser therefore meets the unknown element before the known one and must use
        // its length to skip it.
        System.arraycopy(known, 0, data, 0, FullFrame.HEADER_LENGTH);
        // The five bytes are one type byte, a two-byte length of 2, and the two value bytes.
        System.arraycopy(new byte[]{99, 0, 2, 5, 5}, 0, data, FullFrame.HEADER_LENGTH, 5);
        System.arraycopy(known, FullFrame.HEADER_LENGTH, data, FullFrame.HEADER_LENGTH + 5, known.length - FullFrame.HEADER_LENGTH);

        SignalingFrame parsed = new SignalingFrame(data, data.length);
        assertEquals(60, ((Refresh) parsed.getInformationElement(InformationElementType.REFRESH)).getRefresh());
        // A missing element is reported three ways: false from hasInformationElement, an exception
        // from getInformationElement, and null from getCause.
        assertFalse(parsed.hasInformationElement(InformationElementType.USERNAME));
        assertThrows(InformationElementNotFoundException.class, () -> parsed.getInformationElement(InformationElementType.USERNAME));
        assertNull(parsed.getCause());
    }

    @Test
    void containerAndTextFramesCarryTheRestOfTheDatagram() {
        byte[] payload = {9, 8, 7, 6};
        byte[] container = new ContainerFrame((short) 28, false, (short) 1027, 5, (short) 3, (short) 1, payload).serialize();
        // The receive buffer is larger than the datagram; only its length counts.
        byte[] received = Arrays.copyOf(container, 1212);
        // Passing container.length keeps that padding out of the incoming data.
        assertArrayEquals(payload, new ContainerFrame(received, container.length).getIncomingData());

        // Text with a multi-byte character must round-trip unchanged.
        byte[] text = new TextFrame((short) 28, false, (short) 1027, 6, (short) 4, (short) 1, "Yangilandi ✓").serialize();
        assertEquals("Yangilandi ✓", new TextFrame(text, text.length).getText());
    }
}
