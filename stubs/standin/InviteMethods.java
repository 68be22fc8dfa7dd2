// Stand-in for the services RPC server: the invitations the app sends (MailRpc.sendInvitation,
// GroupsTable.saveEmailInvitees) and the members' avatars (GET /services/avatars/<userId>), a
// solid PNG in the user's colour, whose hex is the AvatarParam of the user's members.
package standin;

import standin.ServicesStandIn.Fault;
import standin.ServicesStandIn.Group;
import standin.ServicesStandIn.Member;
import standin.ServicesStandIn.User;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

class InviteMethods {

	private final ServicesStandIn s;

	private InviteMethods(ServicesStandIn s) {
		this.s = s;
	}

	static void register(ServicesStandIn s) {
		InviteMethods i = new InviteMethods(s);
		s.methods.put("com.airena.clique.services.MailRpc.sendInvitation", i::sendInvitation);
		s.methods.put("com.airena.clique.services.db.GroupsTable.saveEmailInvitees", i::saveEmailInvitees);
		s.server.createContext("/services/avatars/", i::avatar);
	}

	/** The mobile number in s (its digits), if s is one: 10 to 24 digits once spaces, -().  and _ are gone. */
	static String number(String s) {
		String n = s.replaceAll("[ \\-\\(\\)\\._]", "");
		return n.matches("[0-9]{10,24}") ? n : null;
	}

	/** The entries of a comma-separated list, empty ones kept (none for ""). */
	static List<String> list(String csv) {
		return csv.isEmpty() ? new ArrayList<String>() : Arrays.asList(csv.split(",", -1));
	}

	/** The member of g with that email address or mobile number. */
	Member member(Group g, String address, String mobile) {
		for (Member m : s.membersOf(g)) {
			if (address.equalsIgnoreCase(m.email) || (mobile != null && mobile.equals(m.mobile))) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Sends the message to each of to (email addresses or mobile numbers; recorded in
	 * s.invitations). A number is to be texted by the app: smsJoinURLs maps it to its join URL.
	 */
	private Object sendInvitation(User me, JSONObject p) throws Fault, JSONException {
		Group g = s.group(me, p.getString("gId"));
		List<String> to = list(p.getString("to"));
		if (to.isEmpty()) {
			throw new Fault(ServicesStandIn.PARAMETER_ERROR, "No invitees");
		}
		JSONObject urls = new JSONObject();
		for (String address : to) {
			JSONObject sent = new JSONObject().put("groupId", g.id).put("from", me.id).put("to", address)
					.put("msg", p.getString("msg")).put("emailPath", p.getString("emailPath"));
			if (number(address) != null) {
				String url = "http://127.0.0.1:" + s.port + "/join?i=" + s.newId("inv");
				urls.put(address, url);
				sent.put("joinURL", url);
			}
			s.invitations.add(sent);
		}
		return new JSONObject().put("smsJoinURLs", urls);
	}

	/**
	 * Each of invEmails (named by invNames, same order) that is no member of g yet becomes an
	 * invited one (the invitee's user, preferences 0x8); nm counts those that were members already.
	 */
	private Object saveEmailInvitees(User me, JSONObject p) throws Fault, JSONException {
		Group g = s.group(me, p.getString("g"));
		List<String> to = list(p.getString("invEmails")), names = list(p.optString("invNames"));
		int nm = 0;
		for (int i = 0; i < to.size(); i++) {
			String address = to.get(i), mobile = number(address);
			if (member(g, address, mobile) != null) {
				nm++;
				continue;
			}
			String name = (i < names.size() && !names.get(i).isEmpty()) ? names.get(i) : address;
			Member m = s.addMember(g, s.invitee(address, name).id, name, (mobile == null) ? address : null);
			m.mobile = mobile;
			m.preferences = 0x8;
		}
		return new JSONObject().put("nm", nm);
	}

	/** A user's avatar: a square PNG, w pixels wide (as a size, the sign dropped; none: 87), in the user's colour. */
	private void avatar(HttpExchange ex) throws IOException {
		User u = s.users.get(ex.getRequestURI().getPath().substring("/services/avatars/".length()));
		if (u == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		int size = Math.abs(Integer.parseInt(ServicesStandIn.query(ex).getOrDefault("w", "87")));
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(GroupMethods.color(u.id).substring(1), 16);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream out = ex.getResponseBody()) {
			png.writeTo(out);
		}
	}
}
