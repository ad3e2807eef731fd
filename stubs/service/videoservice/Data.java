// Stand-in for the cloud video service, which can't be had here: its state and seed data.
// Demo account: user "demo", password "demo1234".
package videoservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The service's state. Every access holds the lock of Data.class. */
class Data {
	/** Storage nodes: "" is www, "1" is www1 and so on. */
	static final String[] NODES = {"", "1", "2"};
	/** Archive positions (grab_start, location) count seconds from here. */
	static final long ORIGIN = System.currentTimeMillis() / 1000 - 30 * 86400;

	static final Map<String, String> accounts = new HashMap<>(); // user -> password
	static final Map<String, String> sessions = new HashMap<>(); // session id -> user
	static final List<String[]> groups = new ArrayList<>(); // {id, name}
	static final List<Camera> cameras = new ArrayList<>();
	static final List<Rule> schedules = new ArrayList<>();
	static final List<Rule> alerts = new ArrayList<>();
	static final List<Recording> recordings = new ArrayList<>(); // oldest first
	static final List<Motion> motions = new ArrayList<>(); // oldest first
	static final List<Object[]> log = new ArrayList<>(); // {time, text, origin}, oldest first
	static final Map<String, Playback> playbacks = new HashMap<>(); // session + "/" + playback key

	static class Camera {
		String id, name, groupId, model;
		boolean enabled = true, recordAllowed = true, pt;
		int pan, tilt; // degrees: pan -180..180, tilt -90..90

		boolean recording() {
			for (Recording r : recordings)
				if (r.cam == this && r.running())
					return true;
			return false;
		}
	}

	/** A schedule or an alert, on a camera or on a group ("0" when not set). */
	static class Rule {
		String id, name, action, groupId, cameraId;
		boolean enabled;
	}

	static class Recording {
		Camera cam;
		String node;
		long start; // ms
		int planned; // s

		boolean running() {
			return System.currentTimeMillis() < start + planned * 1000L;
		}

		/** Seconds recorded so far. */
		int secs() {
			return (int) Math.max(1, Math.min(planned, (System.currentTimeMillis() - start) / 1000));
		}

		long grab() {
			return start / 1000 - ORIGIN;
		}
	}

	static class Motion {
		String id, node, chunk, frame;
		Camera cam;
		long time;
		int value, max;
	}

	/** One session's playing of a recording; its position moves with the clock while playing. */
	static class Playback {
		Recording rec;
		long posMs, since;
		boolean playing;

		Playback(Recording r) {
			rec = r;
			set(r.grab() * 1000, true);
		}

		long at() {
			return Math.min(end(), posMs + (playing ? System.currentTimeMillis() - since : 0));
		}

		long end() {
			return (rec.grab() + rec.secs()) * 1000;
		}

		boolean ended() {
			return at() >= end();
		}

		void set(long ms, boolean play) {
			posMs = ms;
			since = System.currentTimeMillis();
			playing = play;
		}
	}

	static {
		long now = System.currentTimeMillis(), min = 60_000;
		accounts.put("demo", "demo1234");
		groups.add(new String[] {"1", "Front"});
		groups.add(new String[] {"2", "Warehouse"});
		groups.add(new String[] {"3", "Parking"});
		Camera entrance = camera("1", "Entrance", "1", "PTZ-200");
		entrance.pt = true;
		Camera driveway = camera("2", "Driveway", "1", "Dome-40");
		Camera dock = camera("3", "Dock", "2", "Bullet-60");
		camera("4", "Aisle", "2", "Dome-40");
		camera("5", "Office", "2", "Cube-10");
		camera("6", "Back door", "2", "Bullet-60").enabled = false;
		Camera parking = camera("7", "Parking A", "3", "Bullet-60");
		for (int i = 8; i <= 12; i++)
			camera("" + i, "Parking " + (char) ('A' + i - 7), "3", "Bullet-60");
		camera("12").recordAllowed = false;
		rule(schedules, "1", "Night recording", "Record", "0", "1", true);
		rule(schedules, "2", "Weekend watch", "Record", "3", "0", false);
		rule(schedules, "3", "Office hours", "Motion detection", "0", "5", true);
		rule(alerts, "1", "Motion at the entrance", "Email", "0", "1", true);
		rule(alerts, "2", "Warehouse motion", "Push message", "2", "0", false);
		rule(alerts, "3", "Driveway motion", "Email", "0", "2", true);
		record(dock, now - 180 * min, 75, "schedule");
		record(entrance, now - 120 * min, 40, "schedule");
		record(entrance, now - 60 * min, 150, "schedule");
		record(parking, now - 30 * min, 20, "schedule");
		motion(entrance, now - 125 * min, 620, 1000);
		motion(parking, now - 50 * min, 230, 900);
		motion(dock, now - 25 * min, 812, 1000);
		motion(driveway, now - 10 * min, 456, 1000);
		motion(entrance, now - 5 * min, 377, 800);
	}

	static Camera camera(String id) {
		for (Camera c : cameras)
			if (c.id.equals(id))
				return c;
		return null;
	}

	static Camera camera(String id, String name, String group, String model) {
		Camera c = new Camera();
		c.id = id;
		c.name = name;
		c.groupId = group;
		c.model = model;
		cameras.add(c);
		return c;
	}

	static void rule(List<Rule> to, String id, String name, String action, String group, String camera, boolean on) {
		Rule r = new Rule();
		r.id = id;
		r.name = name;
		r.action = action;
		r.groupId = group;
		r.cameraId = camera;
		r.enabled = on;
		to.add(r);
	}

	static Rule rule(List<Rule> in, String id) {
		for (Rule r : in)
			if (r.id.equals(id))
				return r;
		return null;
	}

	/** Recordings are spread over the nodes in turn. */
	static Recording record(Camera c, long start, int secs, String origin) {
		Recording r = new Recording();
		r.cam = c;
		r.node = NODES[recordings.size() % NODES.length];
		r.start = start;
		r.planned = secs;
		recordings.add(r);
		log(start, "Recording of " + c.name + " started for " + secs + " s", origin);
		return r;
	}

	static void motion(Camera c, long time, int value, int max) {
		Motion m = new Motion();
		m.id = "" + (motions.size() + 1);
		m.node = NODES[motions.size() % NODES.length];
		m.chunk = "" + (time / 60_000);
		m.frame = "" + (time / 200 % 300);
		m.cam = c;
		m.time = time;
		m.value = value;
		m.max = max;
		motions.add(m);
		log(time, "Motion on " + c.name + ": " + value + " of " + max, "camera " + c.name);
	}

	static void log(long time, String text, String origin) {
		int i = log.size();
		while (i > 0 && (long) log.get(i - 1)[0] > time)
			i--;
		log.add(i, new Object[] {time, text, origin});
	}
}
