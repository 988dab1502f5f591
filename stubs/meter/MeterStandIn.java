package meter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Bluetooth radiation meter, which can't be had here; used by the start command
 * and the tests. It speaks the app's frame protocol over the two streams of a socket. It sends its
 * identification frame about every 300 ms until the app confirms the start, then measurement
 * frames at that pace until the app starts polling (the app's handshake needs two more frames
 * after the confirmation), and from then on answers each request with one frame built from the
 * readings set through the setters. Its threads stay alive until close(), since a piped stream
 * reports a dead writer or reader as a broken link.
 */
public class MeterStandIn {
	private static final int IDLE_MS = 300;

	private final DataInputStream in;
	private final OutputStream out;
	private final BooleanSupplier consumed;
	private final byte[] identity;
	private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private final List<byte[]> received = new ArrayList<byte[]>();
	private final Thread reader = new Thread(this::readFrames, "MeterStandIn reader");
	private final Thread writer = new Thread(this::writeFrames, "MeterStandIn writer");
	private volatile boolean running;
	private volatile boolean confirmed;
	private volatile boolean polled;

	private volatile float value;
	private volatile float statisticalError;
	private volatile boolean beta;
	private volatile int battery = 100;
	private volatile boolean reliable = true;
	private volatile float dose;
	private volatile int doseTime;

	/**
	 * family is "TERRA", "STORA" or "Sapiens" (any other reads as unknown in the app); serial has
	 * up to 7 digits. consumed tells when the app has read the last frame written; when it is
	 * null, the meter pauses 100 ms after each frame instead.
	 */
	public MeterStandIn(InputStream in, OutputStream out, String family, int serial, BooleanSupplier consumed) {
		this.in = new DataInputStream(in);
		this.out = out;
		this.consumed = consumed;
		int nibble = family.equals("TERRA") ? 7 : family.equals("STORA") ? 8 : family.equals("Sapiens") ? 9 : 0;
		identity = new byte[] {0x55, 0x00, 0x20, bcd(serial), bcd(serial / 100), bcd(serial / 10000),
				(byte) ((nibble << 4) | (serial / 1000000) % 10)};
	}

	public void start() {
		running = true;
		reader.setDaemon(true);
		writer.setDaemon(true);
		reader.start();
		writer.start();
	}

	public void close() {
		running = false;
		reader.interrupt();
		writer.interrupt();
		try {
			reader.join();
			writer.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setStatisticalError(float statisticalError) {
		this.statisticalError = statisticalError;
	}

	/** Also switched by the app's gamma and beta mode frames. */
	public void setBeta(boolean beta) {
		this.beta = beta;
	}

	/** 100, 75, 50, 25 or 0. */
	public void setBattery(int battery) {
		this.battery = battery;
	}

	public void setReliable(boolean reliable) {
		this.reliable = reliable;
	}

	/** In the meter's own unit, sent as it is; the app stores a thousandth of it. */
	public void setDose(float dose) {
		this.dose = dose;
	}

	public void setDoseTime(int seconds) {
		this.doseTime = seconds;
	}

	/** Every frame received from the app so far, whole; byte 2 is its kind. */
	public List<byte[]> getReceivedFrames() {
		synchronized (received) {
			return new ArrayList<byte[]>(received);
		}
	}

	private void readFrames() {
		try {
			while (running) {
				// The app's frames are 8 bytes (start confirmation), 5 (delete ED) or 9 (the rest).
				byte[] head = new byte[3];
				in.readFully(head);
				byte[] frame = Arrays.copyOf(head, head[2] == 0x20 ? 8 : head[2] == 0x05 ? 5 : 9);
				in.readFully(frame, 3, frame.length - 3);
				handle(frame);
			}
		} catch (IOException e) {
			waitForClose();
		}
	}

	private void handle(byte[] frame) {
		synchronized (received) {
			received.add(frame);
		}
		if (frame[2] == 0x20) {
			confirmed = true;
		} else if (frame[2] == 0x00) {
			polled = true;
			replies.add(measurementFrame());
		} else if (frame[2] == 0x04) {
			polled = true;
			replies.add(doseFrame());
		} else if (frame[2] == 0x01) {
			// Byte 7: 02 gamma, 03 beta, FF reset measuring, 01 end of exchange.
			if (frame[7] == 0x02) {
				beta = false;
			} else if (frame[7] == 0x03) {
				beta = true;
			} else if (frame[7] == 0x01) {
				replies.add(new byte[] {0x55, 0x00, 0x01});
			}
		}
	}

	private void writeFrames() {
		try {
			while (running) {
				byte[] frame = replies.poll(IDLE_MS, TimeUnit.MILLISECONDS);
				if (frame == null && !polled) {
					frame = confirmed ? measurementFrame() : identity;
				}
				if (frame != null) {
					// One frame per write, read by the app before the next one, since the app
					// takes each read as exactly one frame.
					out.write(frame);
					out.flush();
					waitUntilRead();
				}
			}
		} catch (IOException e) {
			waitForClose();
		} catch (InterruptedException e) {
		}
	}

	private void waitUntilRead() throws InterruptedException {
		if (consumed == null) {
			Thread.sleep(100);
			return;
		}
		while (!consumed.getAsBoolean()) {
			Thread.sleep(5);
		}
	}

	private void waitForClose() {
		try {
			while (running) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
		}
	}

	private byte[] measurementFrame() {
		byte[] frame = new byte[17];
		frame[0] = 0x55;
		putFloat(frame, 7, value);
		putFloat(frame, 11, statisticalError);
		frame[15] = (byte) (beta ? 1 : 0);
		int bits = battery == 75 ? 0x20 : battery == 50 ? 0x40 : battery == 25 ? 0x60 : battery == 0 ? 0x01 : 0x00;
		frame[16] = (byte) (reliable ? bits : bits | 0x80);
		return frame;
	}

	private byte[] doseFrame() {
		byte[] frame = new byte[15];
		frame[0] = 0x55;
		frame[2] = 0x04;
		putFloat(frame, 7, dose);
		int seconds = doseTime;
		int hours = seconds / 3600;
		// Hours as four BCD digits low pair first, then seconds, then minutes.
		frame[11] = bcd(hours);
		frame[12] = bcd(hours / 100);
		frame[13] = bcd(seconds % 60);
		frame[14] = bcd(seconds / 60 % 60);
		return frame;
	}

	/**
	 * IEEE 754 single bits rearranged: sign and the top 7 mantissa bits, exponent plus one, then
	 * the lowest mantissa byte and the middle one. Zero is sent as four zero bytes.
	 */
	private static void putFloat(byte[] frame, int at, float f) {
		if (f == 0) {
			return;
		}
		int bits = Float.floatToIntBits(f);
		frame[at] = (byte) (((bits >>> 31) << 7) | ((bits >> 16) & 0x7F));
		frame[at + 1] = (byte) (((bits >>> 23) & 0xFF) + 1);
		frame[at + 2] = (byte) (bits & 0xFF);
		frame[at + 3] = (byte) ((bits >> 8) & 0xFF);
	}

	/** The lowest two decimal digits of n, low digit in the low nibble. */
	private static byte bcd(int n) {
		return (byte) ((n % 10) | (n / 10 % 10) << 4);
	}
}
