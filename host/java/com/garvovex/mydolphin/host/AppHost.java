/*
 * The start: runs the app under Robolectric, as a phone would, and reads typed commands:
 * show, click <id name or text> [row], type <id name> <text>, drag <id name> <x> <y>,
 * release <id name>, tilt <x> <y>, robot <A-E> fault <code> | refuse | accept,
 * bluetooth on | off, back, wait <seconds>, quit.
 * After each it prints the current screen.
 */
package com.garvovex.mydolphin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.TempDirectory;

import stubs.robot.PowerSupply;
import stubs.robot.Radio;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHost {

    /**
     * The power supplies in range, A to E: A and B are robots the backend knows (B with a weak
     * signal), C one of another brand, D one it doesn't know, E a replacement motor unit for A.
     */
    private static final String[] ROBOT_NAMES = {"110C22054142", "12384E094344", "130B0B015A5A", "140D0F034445", "113620014D55"};
    private static final int[] ROBOT_RSSI = {-60, -90, -65, -70, -60};

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        // The phone keeps the app's data (preferences, files, databases) from one run to the next,
        // in place before the app starts and at the same path: its data folder is target/phone.
        Path phone = Paths.get(System.getProperty("phone.data", "target/phone")).toAbsolutePath();
        Files.createDirectories(phone);
        RuntimeEnvironment.setTempDirectory(new TempDirectory("phone") {
            @Override
            public Path createIfNotExists(String name) {
                return name.endsWith("-dataDir") ? phone : super.createIfNotExists(name);
            }
        });
        String locale = System.getProperty("app.locale", "");
        if (!locale.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+" + locale);
        }
        List<PowerSupply> robots = new ArrayList<>();
        String inRange = System.getProperty("robots", "ABCD");
        for (int i = 0; i < ROBOT_NAMES.length; i++) {
            if (inRange.indexOf('A' + i) >= 0) {
                robots.add(new PowerSupply(ROBOT_NAMES[i], "00:11:22:33:44:0" + i, ROBOT_RSSI[i]));
            }
        }
        Radio.setInRange(robots);
        if ("off".equals(System.getProperty("network"))) {
            // No network connection: the phone's connectivity checks report none.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        Device device = new Device().start(!"off".equals(System.getProperty("bluetooth")));
        System.out.print(device.show());
        while (true) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == null) {
                device.tick();
                continue;
            }
            String[] words = line.trim().split("\\s+", 3);
            String reply = "";
            switch (words[0]) {
                case "quit":
                    device.stop();
                    QueuedWork.waitToFinish(); // the preferences' last writes, as when a process ends
                    return;
                case "show":
                case "":
                    break;
                case "click":
                    String target = line.trim().substring("click".length()).trim();
                    int row = 0;
                    int space = target.lastIndexOf(' ');
                    if (space > 0 && target.substring(space + 1).matches("\\d+")) {
                        row = Integer.parseInt(target.substring(space + 1));
                        target = target.substring(0, space);
                    }
                    if (!device.click(target, row)) {
                        reply = "no such view\n";
                    }
                    break;
                case "type":
                    if (words.length < 3 || !device.type(words[1], words[2])) {
                        reply = "no such text field\n";
                    }
                    break;
                case "drag":
                    if (words.length < 3 || !device.drag(words[1], Float.parseFloat(words[2].split("\\s+")[0]),
                            Float.parseFloat(words[2].split("\\s+")[1]))) {
                        reply = "no such view\n";
                    }
                    break;
                case "release":
                    if (words.length < 2 || !device.release(words[1])) {
                        reply = "no such view\n";
                    }
                    break;
                case "tilt":
                    device.tilt(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    break;
                case "robot":
                    // robot <letter> fault <code> | refuse | accept: what happens at a power supply
                    String[] args = words.length > 2 ? words[2].split("\\s+") : new String[0];
                    PowerSupply robot = words.length > 1 ? robots.stream()
                            .filter(r -> r.address.endsWith("0" + (words[1].charAt(0) - 'A'))).findFirst().orElse(null) : null;
                    if (robot == null || args.length == 0) {
                        reply = "robot <A-E> fault <code> | refuse | accept\n";
                    } else if (args[0].equals("fault")) {
                        robot.setFault(Integer.parseInt(args[1]));
                    } else {
                        robot.accepting = robot.acceptsSettings = args[0].equals("accept");
                    }
                    break;
                case "bluetooth":
                    if (words.length < 2 || !words[1].matches("on|off")) {
                        reply = "bluetooth on | off\n";
                    } else {
                        device.bluetooth(words[1].equals("on"));
                        device.route();
                    }
                    break;
                case "back":
                    device.back();
                    break;
                case "wait":
                    device.waitFor((long) (Double.parseDouble(words.length > 1 ? words[1] : "1") * 1000));
                    break;
                default:
                    reply = "commands: show, click <id name or text> [row], type <id name> <text>, drag <id name> <x> <y>, "
                            + "release <id name>, tilt <x> <y>, robot <A-E> fault <code> | refuse | accept, "
                            + "bluetooth on | off, back, wait <seconds>, quit\n";
            }
            System.out.print(reply + device.show());
            System.out.flush();
        }
    }
}
