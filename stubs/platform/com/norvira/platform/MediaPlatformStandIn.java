/*
 * Stand-in for the media platform, a server that can't be had here. Used by the example and the
 * tests: it serves, on 127.0.0.1, the ids of catalogue.properties beside it, and points the
 * player's platform setting of every environment at itself. See README "Stand-ins".
 */
package com.norvira.platform;

import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayer;
import am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes: {@code /video/<id>.mp3} a VOD item as CBR MP3 (silent frames, ID3 title);
 * {@code /video/<id>.m3u8} the same item as an HLS playlist of MP3 segments;
 * {@code /live-stream/<id>.mp3} an endless MP3 stream whose ICY StreamTitle walks the song list.
 * Anything else: 404 with a JSON body.
 */
public final class MediaPlatformStandIn {
    /** MPEG-1 Layer III, 128 kbit/s, 48 kHz, mono: 384 bytes and 24 ms a frame. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x94, (byte) 0xC4};
    private static final int FRAME_BYTES = 384;
    private static final int FRAME_MS = 24;
    /** Frames of an HLS segment, and of the live stream between two ICY metadata blocks. */
    private static final int BLOCK_FRAMES = 42;
    private static final Pattern ROUTE = Pattern.compile("/(video|live-stream)/([^/.]+)(?:/(\\d+))?\\.(mp3|m3u8)");

    private final Properties catalogue = new Properties();
    private final ServerSocket server;

    private MediaPlatformStandIn() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/platform/com/norvira/platform/catalogue.properties"))) {
            catalogue.load(reader);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> handle(client));
                } catch (IOException closed) {
                    // stop() closed the socket.
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "media-platform-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts on a free port and sets the player's platform address of every environment to it. */
    public static MediaPlatformStandIn start() throws IOException {
        MediaPlatformStandIn platform = new MediaPlatformStandIn();
        for (MediastreamPlayerConfig.Environment environment : MediastreamPlayerConfig.Environment.values()) {
            System.setProperty(MediastreamPlayer.PLATFORM_PROPERTY + environment.name().toLowerCase(Locale.ROOT), platform.url());
        }
        return platform;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * One request a connection, answered with HTTP/1.0 and closed. (Plain sockets, because the
     * JDK's HTTP server rewrites header names, and ExoPlayer reads ICY headers in lower case.)
     */
    private void handle(Socket client) {
        try (client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = URI.create(request.readLine().split(" ")[1]).getPath();
            boolean icy = false;
            for (String header = request.readLine(); header != null && !header.isEmpty(); header = request.readLine()) {
                icy |= header.equalsIgnoreCase("Icy-MetaData: 1");
            }
            OutputStream out = client.getOutputStream();
            Matcher route = ROUTE.matcher(path);
            boolean live = route.matches() && route.group(1).equals("live-stream");
            String item = route.matches() ? catalogue.getProperty((live ? "live." : "vod.") + route.group(2)) : null;
            if (item == null || (live && !route.group(4).equals("mp3"))) {
                send(out, "404 Not Found", "application/json",
                        "{\"status\":\"ERROR\",\"data\":{\"code\":\"NOT_FOUND\",\"message\":\"No such media\"}}".getBytes(StandardCharsets.UTF_8));
            } else if (live) {
                streamLive(out, item, icy);
            } else {
                String[] titleAndSeconds = item.split("\\|");
                int frames = (Integer.parseInt(titleAndSeconds[1]) * 1000 + FRAME_MS - 1) / FRAME_MS;
                if (route.group(4).equals("m3u8")) {
                    send(out, "200 OK", "application/vnd.apple.mpegurl", playlist(route.group(2), frames));
                } else if (route.group(3) != null) {
                    int first = Integer.parseInt(route.group(3)) * BLOCK_FRAMES;
                    send(out, "200 OK", "audio/mpeg", frames(Math.min(BLOCK_FRAMES, frames - first)));
                } else {
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    file.write(id3Title(titleAndSeconds[0]));
                    file.write(frames(frames));
                    send(out, "200 OK", "audio/mpeg", file.toByteArray());
                }
            }
        } catch (IOException clientGone) {
            // The player stopped reading.
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static byte[] frames(int count) {
        byte[] audio = new byte[count * FRAME_BYTES];
        for (int frame = 0; frame < count; frame++) {
            System.arraycopy(FRAME_HEADER, 0, audio, frame * FRAME_BYTES, FRAME_HEADER.length);
        }
        return audio;
    }

    /** An ID3v2.3 tag holding only the title (TIT2, ISO-8859-1). */
    private static byte[] id3Title(String title) {
        byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
        int frameSize = text.length + 1;
        int tagSize = 10 + frameSize;
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (tagSize >> 21 & 0x7F), (byte) (tagSize >> 14 & 0x7F), (byte) (tagSize >> 7 & 0x7F), (byte) (tagSize & 0x7F),
                'T', 'I', 'T', '2', (byte) (frameSize >> 24), (byte) (frameSize >> 16), (byte) (frameSize >> 8), (byte) frameSize, 0, 0, 0});
        tag.writeBytes(text);
        return tag.toByteArray();
    }

    /** The item's frames as segments of BLOCK_FRAMES frames, the last one shorter. */
    private static byte[] playlist(String id, int frames) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:")
                .append((BLOCK_FRAMES * FRAME_MS + 999) / 1000).append('\n');
        for (int segment = 0; segment * BLOCK_FRAMES < frames; segment++) {
            int length = Math.min(BLOCK_FRAMES, frames - segment * BLOCK_FRAMES);
            playlist.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%s/%d.mp3\n", length * FRAME_MS / 1000.0, id, segment));
        }
        return playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends audio until the client goes. A client that asks for ICY metadata gets a metadata block
     * after every BLOCK_FRAMES frames, holding the StreamTitle when the song changes and empty
     * otherwise.
     */
    private void streamLive(OutputStream out, String name, boolean icy) throws IOException {
        String[] songs = catalogue.getProperty("live.songs").split(";");
        int blocksPerSong = Math.max(1, Math.round(Integer.parseInt(catalogue.getProperty("live.songSeconds")) * 1000f / (BLOCK_FRAMES * FRAME_MS)));
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\n"
                + (icy ? "icy-metaint: " + BLOCK_FRAMES * FRAME_BYTES + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        byte[] block = frames(BLOCK_FRAMES);
        for (int index = 0; ; index++) {
            out.write(block);
            if (icy) {
                out.write(index % blocksPerSong == 0 ? icyTitle(songs[index / blocksPerSong % songs.length]) : new byte[1]);
            }
        }
    }

    /** A metadata block: its length in 16-byte units, then StreamTitle='...'; padded with zeros. */
    private static byte[] icyTitle(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
