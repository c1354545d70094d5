package com.privavel.pilot;

import com.privavel.pilot.stubs.DeviceApi;

import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One device API stand-in for the whole JVM, and the host loop driven by a script. MainActivity reads
 * the stand-in's address once, so every test touches this class before it first builds the activity.
 */
final class Fixture {
    static volatile boolean paid;
    static final DeviceApi API = start();

    interface Script { void feed(Session session) throws Exception; }

    static final class Session {
        final PrintWriter input; final ByteArrayOutputStream output;
        Session(PrintWriter input, ByteArrayOutputStream output) { this.input = input; this.output = output; }
        void send(String... lines) { for (String line : lines) input.println(line); input.flush(); }
        /** Waits up to 60 s of real time for the text to appear in what the host printed. */
        void await(String text) throws Exception {
            for (long end = System.nanoTime() + 60_000_000_000L; !printed().contains(text); Thread.sleep(50))
                if (System.nanoTime() > end) throw new AssertionError("never printed: " + text + "\n" + printed());
        }
        String printed() { synchronized (output) { return output.toString(StandardCharsets.UTF_8); } }
    }

    private static DeviceApi start() {
        try {
            DeviceApi api = new DeviceApi(data("{\"items\":[]}")) { @Override protected boolean paid() { return paid; } };
            DeviceHost.prepare(api);
            return api;
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** Writes a data file (and a minute-long WAV beside it) into a fresh folder. */
    static Path data(String json) throws Exception {
        Path folder = Files.createTempDirectory("mytv");
        int rate = 8000, length = rate * 60;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
        for (int i = 0; i < length; i++) wav.put((byte) (128 + 60 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        Files.write(folder.resolve("tone.wav"), wav.array());
        Path file = folder.resolve("data.json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Serves the data, then runs the host loop on this thread while the script feeds it from another. */
    /** With json null, the devices the stand-in knows are kept, as after a restart of the app. */
    static String host(String json, Script script) throws Exception {
        if (json != null) API.load(data(json));
        PipedWriter writer = new PipedWriter();
        PipedReader reader = new PipedReader(writer, 1 << 16);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Session session = new Session(new PrintWriter(writer), bytes);
        Throwable[] failure = {null};
        Thread feeder = new Thread(() -> {
            try { script.feed(session); } catch (Throwable error) { failure[0] = error; } finally { session.input.close(); }
        });
        feeder.start();
        DeviceHost.run(API, reader, new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) { synchronized (bytes) { bytes.write(b); } }
            @Override public void write(byte[] b, int off, int len) { synchronized (bytes) { bytes.write(b, off, len); } }
        }, true, "UTF-8"));
        feeder.join();
        if (failure[0] != null) throw new AssertionError(failure[0]);
        return session.printed();
    }
}
