package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J10: the start map's events, walked into as a player does. The hero goes from event to event
 * through the free column x 240 of the town (scene 1).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldEventsTest {
	static GameScene scene;

	@BeforeClass
	public static void startNewGame() {
		scene = NewGameTest.newGame();
	}

	/**
	 * E0: a dialog with the speaker's name and portrait (face.bin row 0), its pages turned with
	 * fire; the rect fires once per entry.
	 */
	@Test
	public void e0DialogShowsPortraitAndPages() throws Exception {
		goTo(112, 240);
		DialogBox hud = waitForDialog();
		assertEquals("村长", Phone.field(hud, "speakerName"));
		assertNotNull(Phone.field(hud, "portrait"));
		assertEquals(0, hud.pageIndex);
		int pages = 1;
		for (; hud.talkActive && pages < 10; pages++) {
			assertEquals(pages - 1, hud.pageIndex);
			Phone.press(Phone.FIRE);
		}
		assertTrue(pages > 2);
		waitForScriptEnd();
		NewGameTest.walk(scene, Phone.DOWN, scene.hero.posY + 8); // a step inside: it fires once per entry
		assertFalse(scene.script.running);
	}

	/**
	 * E1: a question, then a choice. "listen" jumps to the variable steps (39 sets, 40 adds; 45 and
	 * 46 test the sum and jump to label 54, the story); "no" jumps to the refusal.
	 */
	@Test
	public void e1ChoiceBranches() throws Exception {
		goTo(368, 240);
		closeDialog();
		choose(0);
		assertEquals("从前有座山，山里有座庙，庙里有个老和尚。", text(waitForDialog()));
		assertEquals(2, scene.script.variables[1]);
		closeDialog();
		waitForScriptEnd();

		NewGameTest.walk(scene, Phone.LEFT, 320); // out of the rect and back in
		NewGameTest.walk(scene, Phone.RIGHT, 368);
		closeDialog();
		choose(1);
		assertEquals("那就下次吧。", text(waitForDialog()));
		closeDialog();
		waitForScriptEnd();
	}

	/** E2: two 止血草, a 皮甲 (equip 1) and the treasure 冰锥术 are given once, with a toast; a second visit gives nothing. */
	@Test
	public void e2ItemAndEquipAreGivenOnce() throws Exception {
		GameData game = GameData.getInstance();
		int herbs = PauseMenuTest.count(0), coats = equips(game, 1);
		goTo(112, 432);
		closeDialog();
		for (int n = 0; n < 100 && scene.toastLines == null; n++) {
			Phone.frames(1);
		}
		assertEquals("获得止血草×2、皮甲、冰锥术", join(scene.toastLines));
		waitForScriptEnd();
		assertEquals(herbs + 2, PauseMenuTest.count(0));
		assertEquals(coats + 1, equips(game, 1));
		assertEquals(2, ((ItemData) game.magicBag.lastElement()).id);

		NewGameTest.walk(scene, Phone.RIGHT, 160);
		NewGameTest.walk(scene, Phone.LEFT, 112);
		assertEquals("东西已经给过你了。", text(waitForDialog()));
		closeDialog();
		waitForScriptEnd();
		assertEquals(herbs + 2, PauseMenuTest.count(0));
	}

	static String join(String[] lines) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			all.append(lines[i]);
		}
		return all.toString();
	}

	static int equips(GameData game, int equip) {
		int n = 0;
		for (int i = 0; i < game.equipBag.size(); i++) {
			n += ((SaveRecord) game.equipBag.elementAt(i)).id == equip ? 1 : 0;
		}
		return n;
	}

	/** E3: the mission (op 61) goes into the mission list. */
	@Test
	public void e3MissionIsGiven() throws Exception {
		goTo(368, 432);
		closeDialog();
		waitForScriptEnd();
		GameData game = GameData.getInstance();
		assertEquals(1, game.missionList.size());
		assertEquals("寻找玉佩", ((NameEntry) game.missionList.elementAt(0)).name);
	}

	/**
	 * E4 and E5: role 1 joins (op 23) and follows the hero, the standing NPC (actor 11) is hidden;
	 * at E5 the member leaves (op 24) and the NPC stands where the member was.
	 */
	@Test
	public void e4MemberJoinsAndE5Leaves() throws Exception {
		goTo(112, 512);
		closeDialog();
		waitForScriptEnd();
		assertEquals(2, GameData.party.length);
		assertEquals(1, GameData.party[1].id);
		assertTrue(contains(scene.sprites, GameData.party[1]));
		assertFalse(npc().visible);
		Actor member = GameData.party[1];
		int x = member.posX;

		goTo(368, 512);
		assertTrue(member.posX > x);
		closeDialog();
		waitForScriptEnd();
		assertEquals(1, GameData.party.length);
		assertFalse(contains(scene.sprites, member));
		assertTrue(npc().visible);
		assertEquals(member.posX, npc().posX);
		assertEquals(member.posY, npc().posY);
	}

	/**
	 * E5 after the member took their sword off in the inventory (J13): the member leaves, the
	 * sword stays in the bag, and at E4 the member joins again with no sword in hand. The walks
	 * go round the NPC, which stands where the member last left.
	 */
	@Test
	public void e5MemberWithoutSwordLeavesAndRejoins() {
		GameData game = GameData.getInstance();
		NewGameTest.walk(scene, Phone.UP, 470);
		goTo(112, 512);
		closeDialog();
		waitForScriptEnd();
		assertEquals(2, GameData.party.length);
		ShopItem sword = null;
		for (int i = 0; sword == null; i++) {
			ShopItem entry = (ShopItem) game.weaponBag.elementAt(i);
			sword = entry.equipped && entry.id == game.weaponsInHand[1].id ? entry : null;
		}
		MainMenu menu = PauseMenuTest.openTab(1);
		PauseMenuTest.openBag(menu, 0);
		PauseMenuTest.select(game.weaponBag, sword);
		Phone.press(Phone.FIRE); // worn: straight to taking it off
		Phone.press(Phone.FIRE);
		Phone.frames(12);
		assertNull(game.weaponsInHand[1]);
		PauseMenuTest.back();

		NewGameTest.walk(scene, Phone.UP, 470);
		NewGameTest.walk(scene, Phone.RIGHT, 368);
		NewGameTest.walk(scene, Phone.DOWN, 512); // E5
		closeDialog();
		waitForScriptEnd();
		assertEquals(1, GameData.party.length);
		assertTrue(game.weaponBag.contains(sword));
		NewGameTest.walk(scene, Phone.UP, 470);
		goTo(112, 512);
		closeDialog();
		waitForScriptEnd();
		assertEquals(2, GameData.party.length);
		assertNull(game.weaponsInHand[1]);
	}

	static GameScene waitForScene(int id) {
		for (int n = 0; n < 1000; n++) {
			Screen s = Phone.screen();
			if (s instanceof GameScene && ((GameScene) s).sceneId == id && KeyInput.getInstance().ready) {
				return (GameScene) s;
			}
			Phone.sleep(10);
		}
		throw new AssertionError("no scene " + id + ", screen is " + Phone.screen());
	}

	static Actor npc() {
		for (int i = 0; i < scene.sprites.length; i++) {
			if (scene.sprites[i].bounds.id == 11) {
				return scene.sprites[i];
			}
		}
		throw new AssertionError("no actor 11");
	}

	static boolean contains(Actor[] actors, Actor actor) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == actor) {
				return true;
			}
		}
		return false;
	}

	/** Moves the cursor down to choice i and confirms it. */
	static void choose(int i) {
		for (int n = 0; n < 100 && !scene.hud.choosing; n++) {
			Phone.frames(1);
		}
		assertTrue("no choice", scene.hud.choosing);
		for (; i > 0; i--) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	static void closeDialog() {
		waitForDialog();
		for (int n = 0; n < 10 && scene.hud.talkActive; n++) {
			Phone.press(Phone.FIRE);
		}
	}

	static String text(DialogBox hud) throws Exception {
		return String.valueOf(Phone.field(hud, "textBuffer"));
	}

	static DialogBox waitForDialog() {
		for (int i = 0; i < 100 && !scene.hud.talkActive; i++) {
			Phone.frames(1);
		}
		assertTrue("no dialog", scene.hud.talkActive);
		return scene.hud;
	}

	static void waitForScriptEnd() {
		ScriptRunner scripts = ScriptRunner.getInstance();
		for (int i = 0; i < 300 && scripts.running; i++) {
			Phone.frames(1);
		}
		assertFalse("script still running", scripts.running);
	}

	/** Walks to the free column x 240, along it to row y, then along the row to x. */
	static void goTo(int x, int y) {
		NewGameTest.walk(scene, scene.hero.posX < 240 ? Phone.RIGHT : Phone.LEFT, 240);
		NewGameTest.walk(scene, scene.hero.posY < y ? Phone.DOWN : Phone.UP, y);
		NewGameTest.walk(scene, scene.hero.posX < x ? Phone.RIGHT : Phone.LEFT, x);
	}
}
