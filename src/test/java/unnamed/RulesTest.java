package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title rests on: .ani playback, the RMS store, and text sections. */
public class RulesTest {
	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	/** An .ani is read (comments, blank lines, actions, frames, parts) and played to its end. */
	@Test
	public void aniPlaysToItsEndAndStaysOrWraps() {
		Animation walk = new Animation("/rules/walk.ani", "/battle/");
		assertEquals(3, walk.frameCount(0));
		assertEquals(1, walk.frameCount(1));
		assertFalse(walk.isFinished(0));
		walk.play(0);
		walk.play(0);
		assertEquals(2, walk.frameIndex(0));
		assertTrue(walk.isFinished(0));
		walk.play(0);
		assertEquals(2, walk.frameIndex(0));
		assertTrue(walk.isFinished(1));
		walk.loop = true;
		walk.play(0);
		assertEquals(0, walk.frameIndex(0));
		walk.release();
	}

	/** A frame draws its parts at origin + offset; mirrored, each part flips around the origin. */
	@Test
	public void aniFrameDrawsItsPartsPlainAndMirrored() {
		Animation walk = new Animation("/rules/walk.ani", "/battle/");
		walk.play(0, 1);
		ScreenText g = new ScreenText();
		walk.draw(g, 0, 100, 200, false);
		walk.draw(g, 0, 100, 200, true);
		walk.play(0, 2);
		walk.draw(g, 0, 100, 200, true);
		assertEquals(5, g.regions.size());
		assertArrayEquals(new int[] {20, 0, 20, 30, 0, 90, 170}, (int[]) g.regions.elementAt(0));
		assertArrayEquals(new int[] {40, 0, 8, 8, 2, 104, 160}, (int[]) g.regions.elementAt(1));
		assertArrayEquals(new int[] {20, 0, 20, 30, 2, 90, 170}, (int[]) g.regions.elementAt(2));
		assertArrayEquals(new int[] {40, 0, 8, 8, 0, 88, 160}, (int[]) g.regions.elementAt(3));
		// turned by 90 degrees the part is 30 wide on screen; mirrored, ROT90 becomes MIRROR_ROT270
		assertArrayEquals(new int[] {60, 0, 20, 30, 4, 80, 170}, (int[]) g.regions.elementAt(4));
		walk.release();
	}

	/** Records written under names read back from a new RecordStorage; append and replace. */
	@Test
	public void recordStorageWritesAndReadsBack() throws Exception {
		RecordStorage store = new RecordStorage();
		store.open("rules");
		DataOutputStream out = store.openOutput("a", false);
		out.writeUTF("first");
		out.writeInt(7);
		store.save("a");
		store.openOutput("b", false).writeShort(300);
		store.save("b");
		store.openOutput("a", true).writeByte(9);
		store.save("a");

		RecordStorage again = new RecordStorage();
		again.open("rules");
		DataInputStream in = again.openInput("a");
		assertEquals("first", in.readUTF());
		assertEquals(7, in.readInt());
		assertEquals(9, in.readByte());
		assertEquals(0, in.available());
		assertEquals(300, again.openInput("b").readShort());
		again.openOutput("b", false).writeByte(1);
		again.save("b");
		in = again.openInput("b");
		assertEquals(1, in.readByte());
		assertEquals(0, in.available());
		try {
			again.openInput("c");
			fail("read a record never written");
		} catch (Exception expected) {
		}
	}

	/** The title's text: sections between markers, key values, and lines wrapped as help and about wrap them. */
	@Test
	public void textSectionsAndValuesAsTheTitleReadsThem() {
		String text = "logo=/sys/logo.ps\r\naddMenuLink=http://127.0.0.1/\r\naddMenu=更多\r\naboutus\r\n关于\r\n第二行\r\naboutusend\r\nhelp1:\r\n按键\r\nhelp1End\r\n";
		String about = ImageUtil.extractSection(text, "aboutus", "aboutusend");
		assertEquals("关于\r\n第二行", about);
		assertArrayEquals(new String[] {"关于", "第二行"}, ImageUtil.wrapText(about, "\r\n", 230));
		assertNull(ImageUtil.extractSection(text, "help2:", "help2End"));
		assertEquals(0, ImageUtil.wrapText(null, "\r\n", 230).length);
		assertEquals("更多", ImageUtil.extractValue(text, "addMenu"));
		assertEquals("http://127.0.0.1/", ImageUtil.extractValue(text, "addMenuLink"));
		assertNull(ImageUtil.extractValue(text, "aboutus"));

		int glyph = ImageUtil.font.stringWidth("哈");
		String[] lines = ImageUtil.wrapText("哈哈哈哈哈\r\n哈", "\r\n", glyph * 2);
		assertArrayEquals(new String[] {"哈哈", "哈哈", "哈", "哈"}, lines);
	}
}
