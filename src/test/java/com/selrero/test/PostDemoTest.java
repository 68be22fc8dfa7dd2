package com.selrero.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.selrero.api.Post;
import com.selrero.lib.RpcException;
import com.selrero.lib.ServicesContext;

import standin.ServicesStandIn;

/** PostDemo's main against the services stand-in, started in-process on a free port. */
public class PostDemoTest {

	@Test
	public void postDemoHoldsEveryCheckAndDeletesItsPosts() throws Exception {
		ServicesStandIn standIn = ServicesStandIn.start(0);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			String[] args = {"-b", "http://127.0.0.1:" + standIn.port, "-k", standIn.key};
			System.setOut(new PrintStream(bytes, true));
			CreateDemoGroups.main(args);
			CreateDemoGroups.main(args);
			PostDemo.main(args);
			// Output is restored before the asserts so their messages reach the console; the
			// finally restores it again in case a demo throws first.
			System.setOut(out);
			String printed = bytes.toString();
			assertTrue(printed, printed.contains("Done, running time"));
			assertFalse(printed, printed.contains("**** WARNING"));

			// every post it made, comments and the one in the other group too, is gone
			ServicesContext context = new ServicesContext(args[1]);
			context.setSessionKey(standIn.key);
			for (PostDemo.TestPost post : PostDemo.testPosts) {
				// Posts never created have no id and are skipped.
				if (post.getId() != null) {
					try {
						// Any post-id call must fail with NotFound for a deleted post; the post's
						// message labels which one survived.
						context.rpc("posts.cool", "id", post.getId());
						fail(post.getMessage());
					} catch (RpcException e) {
						assertEquals(post.getMessage(), Post.PostErrorCodes.NotFound, e.getErrorCode());
					}
				}
			}
		} finally {
			System.setOut(out);
			standIn.stop();
		}
	}
}
