package com.miriria.m.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is a UUID Generator producing time based (version 1) UUIDs.
 */
public class UuidGenerator {

	/**
	 * Start of the Gregorian calendar in Unix epoch milliseconds.
	 */
	static final long GREGORIAN_CHANGE_MS = -12219292800000L;

	private final Random randomGen;

    final AtomicReference<ClockInfo> clockInfoHolder =  new AtomicReference<ClockInfo>();

	/**
	 * The node part of every generated UUID, as 12 hex digits. It needs to get
	 * determined only once, so this field caches it.
	 */
	private final String nodeIdHex;

	/**
	 * Diagnostic counters.
	 */
	volatile int traffic = 0;

	volatile int oops = 0;
	volatile int drift = 0;

	/**
	 * How many times generateUuid() had to retry.
	 */
	volatile int loops = 0;

	volatile int newSeqs = 0;

	/**
	 * Creates a new instance {@link UuidGenerator}.
	 * Uses the first non-zero 6 byte hardware address as node id, or a random one if none is found.
	 */
	public UuidGenerator() {
		// Seed mixes the low 32 bits of the current time with this instance's hash code in the
		// high 32 bits.
		randomGen = new Random(System.currentTimeMillis() & 0xffffffffL | ((long) hashCode() << 32));
		clockInfoHolder.set(new ClockInfo(newClockSequence(), (System.currentTimeMillis() - GREGORIAN_CHANGE_MS) * 10000L));

		byte[] ethernet = null;
		byte[] defaultSources = new byte[6];
		Arrays.fill(defaultSources, (byte) 0);
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces != null
					&& interfaces.hasMoreElements();) {
				NetworkInterface networkInterface = interfaces.nextElement();
				byte[] address = networkInterface.getHardwareAddress();
				if (address != null && address.length == 6 && !Arrays.equals(address, defaultSources)) {
					ethernet = address;
					break;
				}
			}
		} catch (SocketException x) {
			// fall back to a random node id below
		}

        if(ethernet == null) {
            ethernet = new byte[6];
            randomGen.nextBytes(ethernet);
            // Sets the multicast bit so a random node id can never equal a real hardware address.
            ethernet[0] |= 0x01;
        }

        long node = 0;
		for (int i = 0; i < ethernet.length; i++) {
			byte byt = ethernet[ethernet.length - i - 1];
			// Masking with 0xff stops sign extension; byte 0xFE would otherwise shift in as -2 and
			// set every upper bit.
			node |= (byt > 0 ? byt : byt & 0xffL) << (i * 8);
		}

        String nodeIdHex = Long.toHexString(node);
        // Leading zero bytes drop hex digits; node 0x00ab... yields fewer than 12 digits, so zeros
        // are prepended.
        int prependCount = 12 - nodeIdHex.length();
        StringBuilder builder = new StringBuilder();

        for(int i= 0; i < prependCount; i++) {
            builder.append("0");
        }

        builder.append(nodeIdHex);
        this.nodeIdHex = builder.toString();
	}

	public String generateUuid() {
		// Counts 100 ns ticks since the Gregorian start; millisecond 0 gives 12219292800000 *
		// 10000 ticks.
		long timestamp = (System.currentTimeMillis() - GREGORIAN_CHANGE_MS) * 10000L;
		while (true) {
			ClockInfo clockInfo = clockInfoHolder.get();
            String clockSeqStr;
			if (clockInfo.timestamp < timestamp) {
				// A failed compareAndSet means another thread stored a newer state first, so the
				// loop rereads it.
				if (clockInfoHolder.compareAndSet(clockInfo, new ClockInfo(clockInfo.clockSeq, timestamp))) {
                    clockSeqStr = clockInfo.clockSeq;
				} else {
					oops++;
					loops++;
					continue;
				}
			} else {
				// The clock went back less than 1 ms (10000 ticks).
				if (clockInfo.timestamp < timestamp + 10000L) {
					// last timestamp is less than 1 ms ahead: step just past it and retry
					timestamp = clockInfo.timestamp + 1;
					traffic++;
					loops++;
					continue;
				} else {
					// A larger backward jump takes a fresh clock sequence so earlier UUIDs are not
					// repeated.
					newSeqs++;
					clockSeqStr = newClockSequence();
					if (clockInfoHolder.compareAndSet(clockInfo, new ClockInfo(clockSeqStr, timestamp))) {
						drift++;
					} else {
						loops++;
						continue;
					}
				}
			}

            // The cast keeps the low 32 bits, printed unsigned as up to 8 digits.
            String timeLowStr = Integer.toHexString((int) timestamp);
            String timeMidStr = Integer.toHexString((int) (timestamp >>> 32 & 0xFFFF));
            // Version 1 nibble; this field is always 4 digits.
            String timeHighAndVersionStr = Integer.toHexString((int) (timestamp >>> 48) & 0xfff | 0x1000);

            int currLength = timeLowStr.length();
            StringBuilder builder = new StringBuilder();
            for(int i=0; i < 8 - currLength; i++) {
                builder.append("0");
            }
            builder.append(timeLowStr);
            builder.append("-");

            currLength = timeMidStr.length();
            for(int i = 0; i < 4 - currLength; i++) {
                builder.append("0");
            }
            builder.append(timeMidStr);
            builder.append("-");
            builder.append(timeHighAndVersionStr);
            builder.append("-");
            builder.append(clockSeqStr);
            builder.append("-");
            builder.append(nodeIdHex);

            return builder.toString();
		}
	}

    private String newClockSequence() {
        synchronized (randomGen) {
            // Top bits 10 mark the variant; the result is always 4 hex digits, 8000 to bfff.
            return Integer.toHexString((randomGen.nextInt() & 0x3fff) | 0x8000);
        }
    }

	/**
	 * Clock sequence together with the last timestamp used.
	 */
	static class ClockInfo {

		private final String clockSeq;
		final long timestamp;

		private ClockInfo(String clockSeq, long timestamp) {
			this.clockSeq = clockSeq;
			this.timestamp = timestamp;
		}
	}

}
