package com.brilalix.gpsmated;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;

import com.brilalix.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's harness: starts the manifest's launcher activity under Robolectric the way
 * the host would, hands it the steps given in -Dsteps (separated by ';'), then writes the screen
 * of the activity in front to target/screen.png (or -Dpng) and prints its visible texts.
 * Steps: click:ID  tab:N  menu:ID  button:N (a dialog's: -1 positive, -2 negative, -3 neutral)
 * pick:TEXT (an entry of a context menu)  back
 * fix:LAT,LON[,ALT]  view:URI  result:URI (a picked file, for the front activity's request)  wait:MS
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Host host = new Host().start();
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isEmpty())
				continue;
			String[] s = step.split(":", 2);
			host.front();
			switch (s[0]) {
			case "click": host.click(s[1]); break;
			case "tab": ((TabActivity) host.activity).getTabHost().setCurrentTab(Integer.parseInt(s[1])); break;
			case "menu": shadowOf(host.activity).clickMenuItem(Host.id(s[1])); break;
			case "button": host.button(Integer.parseInt(s[1])); break;
			case "pick": host.pick(s[1]); break;
			case "back": host.activity.onBackPressed(); break;
			case "wait": host.draw(); Thread.sleep(Long.parseLong(s[1])); break;
			case "view": host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(s[1]))); break;
			case "result": host.result(Uri.parse(s[1])); break;
			case "fix": {
				String[] v = (s[1] + ",0").split(",");
				host.fix(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
				break;
			}
			default: throw new IllegalArgumentException(step);
			}
			Host.idle();
		}
		host.front();
		host.png(System.getProperty("png", "target/screen.png"));
		System.out.println("screen: " + host.activity.getClass().getName());
		for (String text : host.texts())
			System.out.println("text: " + text);
	}
}
