/*
 * Runs a side-view platform game on a MIDP Canvas, from the opening screens and menus through
 * play, a shop, dialogue and scripted scenes. A thread started in the constructor loops forever.
 * On the play screen it moves the hero each tick, then calls repaint and serviceRepaints, and
 * paint itself steps enemies, weapons, hit effects and timers, so game logic is split between run
 * and paint over shared fields. The integer screen selects the mode, state selects a sub-mode of
 * play, and key callbacks change both. Levels come from resource files of ASCII digits, and
 * progress is saved as three packed integers in record stores.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

class GameScreen extends Canvas implements Runnable
{
	/**
	 * Speed setting 1 to 5, chosen on the option page; painting that page turns it into game_speed
	 * (1 gives 110 ms, 3 gives 80 ms, 5 gives 57 ms).
	 */
	private int h_speed = 3;
	/**
	 * Milliseconds the run loop sleeps between play ticks, so a smaller value makes the hero and
	 * enemies move faster.
	 */
	private int game_speed = 80;
	AudioClip audioClip = null;
	/**
	 * Base y for the soft-button images in the bottom strip; screens draw them at btn_y-2 or
	 * btn_y+3.
	 */
	private int btn_y = 202;
	/**
	 * Pixel offset added when x units become pixels (x*7 + START_X); with 8 tile columns of 21 px
	 * the map spans 4 to 172 across the 176 px screen.
	 */
	private int START_X = 4;		//초반 왼쪽 위치

	/**
	 * 0 selects the five-row menu image mm.png and 1 selects the two-row mm1.png; the two-button
	 * screen sets it from the soft key pressed.
	 */
	private int menu_mode;		//시작메뉴용

	/**
	 * Ladder key state: 1 while up is held on an up ladder, 2 while down is held on a down ladder.
	 * Key release resets it to 0, so climbing stops between steps unless auto_move is set.
	 */
	private int sadari;
	/**
	 * True while a ladder step is partway done; reversing direction at y_gap 0 stops the hero only
	 * when no step is in progress.
	 */
	private boolean ing_ss;
	RecordStore recordStore = null;

	Default DF;
    Runtime r = Runtime.getRuntime();

    private Random rnd = new Random();

    /**
     * -1 or 1 stores a left or right press made during a jump, so the landing code in run starts
     * walking that way; key release clears it.
     */
    private int tmp_move = 0;		//동시에 키 간헐적 조작

	/**
	 * Graphics captured on the first paint of screen 0 and reused outside paint to draw the HUD,
	 * messages and hit effects directly, so these helpers depend on screen 0 having painted first.
	 */
	private Graphics gg;
	/**
	 * Off-screen layer that holds the tiles of the current map; make_buf draws it once per map
	 * change, and every play frame blits it first instead of redrawing tiles.
	 */
	private Graphics buf_g;
	private Image imgBuf;

	private boolean key_pp = false;
	/**
	 * Gates the run loop: when false the loop only sleeps 100 ms, so pausing, menus, dialogue and
	 * item messages freeze hero movement and painting.
	 */
	private boolean game_on = true;
	private boolean t_game_on = true;

	/**
	 * Top-level mode, changed by both the run thread and key events; volatile so the loop sees
	 * key-driven changes. Values used: 0 and 1 opening screens, 123 two-button screen, 2 main
	 * menu, 311/333/444 loading steps, 10 play, 20 special attack, 50/51 shop, 77 dialogue, 100
	 * in-game menu, -2/-3 menu pages, 200/110/115 scripted scenes.
	 */
	private volatile int screen;
	/**
	 * Also serves as the frame counter of the opening screens, scenes and curtains, the shop's
	 * item column and the dialogue line count.
	 */
	private int ani_step;		//여러가지 용도로 쓰임.
	private int b_step;		//메뉴 도움말 선택
	/**
	 * Overloaded: menu cursor, death-frame counter, title animation frame, dialogue line index,
	 * and the flow code read by screen 333 (0 intro, 1 continue, 3 new game, 100 next chapter, 200
	 * to 202 ending and return to the menu).
	 */
	private int m_mode;
	/**
	 * During play, 0 means the HUD is not drawn yet, 2 means it is drawn and keys are accepted,
	 * and 100 tells menu pages to return to play rather than to the main menu.
	 */
	private int p_mode;		//메뉴 옵션 선택
	/**
	 * 1 lets MPlay play sounds; 0 silences it.
	 */
	private int vol = 1;
	/**
	 * 0 lets call_vib vibrate; -1 turns vibration off.
	 */
	private int vib;
	/**
	 * Sub-state of screen 10: 0 countdown, 1 playing, 10 item message, 20 paused, 33 launching a
	 * special, -100 game-over curtain.
	 */
	private int state;

	/**
	 * get_bytes keeps its most recent buffer here as well as returning it.
	 */
	private byte[] t_byte;
	/**
	 * Screen number within a chapter. Each floor has three screens side by side (stage%3 == 1 is
	 * the leftmost), floors are stacked by +3, and values above 100 name the scene maps.
	 */
	private int stage = 2000;
	/**
	 * Chapter 0 to 2; it picks the map, enemy and tile file suffix such as [1] and the hero's
	 * maximum HP.
	 */
	private int chap = 0;
	/**
	 * Hero column in x units of 7 px; one 21 px tile spans three units, which is why check_map
	 * divides by 3. Walking changes screens past 22 and below 2.
	 */
	private int h_x;
	/**
	 * Hero map row. It changes by 2 on ladders and falls; new games and loads start on row 5, and
	 * a fall that reaches row 7 ends the game.
	 */
	private int h_y;
	/**
	 * Animation frame 0 or 1 added to h_mo when indexing imgHero; it toggles each frame while
	 * mo_stop is 0.
	 */
	private int h_idx;

	/**
	 * 10 to 19 is the rising half of a jump and 20 to 29 the falling half (10 is added at the
	 * apex); 100 is set on death.
	 */
	private int h_dir = 0;	//현재방향 0 정지, 2 왼쪽이동, 4 오른쪽이동, 6,8 사다리타는중, 10~ 점프, -1,-2 떨어지는 중
	/**
	 * Base index into imgHero, read together with h_idx: 0 faces right, 2 faces left, 4 and 5
	 * attack, 6 to 9 are airborne, 10 ladder, 12 entry pose at tiles 56 to 58, 13 and 14 jump
	 * attack, 15 death.
	 */
	private int h_mo;		//모션, 0,1,2,3 정지
	/**
	 * Pose saved when the hero takes the entry pose (h_mo 12); the down key restores it.
	 */
	private int tmp_mo;
	/**
	 * 1 freezes the h_idx animation during attacks, jumps and falls; the ending scene reuses it as
	 * a script pose number.
	 */
	private int mo_stop;
	/**
	 * Pixel offset from the row baseline: 0 to -21 in 7 px steps while jumping, 6 px steps up to
	 * ±42 on ladders, and 0, 12, 24 while falling.
	 */
	private int y_gap;
	/**
	 * Hit blink counter: dec_hp sets 6 and draw_screen counts it down, drawing the hero only on
	 * even values; 99 marks death and is never counted down.
	 */
	private int h_dem;
	private int h_hp;
	private int h_max_hp;
	/**
	 * Special gauge from 0 to max_mp; each enemy kill adds 7 and the 0 key spends it in levels of
	 * 33 points.
	 */
	private int mp;
	private int max_mp = 100;
	private int h_att;
	/**
	 * A melee attack (w_rng 1) sets it to 1; run counts it up and clears it at 4, and the fire key
	 * is ignored while it is not zero.
	 */
	private int att_d;	//공격 유지시간
	/**
	 * Weapon position in x units while thrown; the scripted scenes reuse it as a pixel x.
	 */
	private int w_x;
	/**
	 * x of the second shot of a level-2 special, which flies the opposite way.
	 */
	private int w_x1;
	private int w_x2;
	private int w_y;
	/**
	 * w_y1 and w_y2 are the ring sprite offsets of the invulnerability effect; they start at -6
	 * and -10, step by 4, and are hidden while equal to -10.
	 */
	private int w_y1;
	private int w_y2;
	/**
	 * Weapon flight state: it counts up from 1 while flying right and from 10 while returning,
	 * negatives mirror this for the left, and 0 means no weapon is out.
	 */
	private int w_dir;
	/**
	 * Weapon level 1 to 4: 1 is a close swing, and 2 to 4 are thrown items whose outward flight
	 * lasts w_rng+1 moves of 2 units.
	 */
	private int w_rng = 1;
	/**
	 * Damage per weapon hit, (w_rng-1)*5+5, so levels 1 to 4 deal 5, 10, 15 and 20.
	 */
	private int w_dem;
	private int w_att;
	private int gold;
	/**
	 * Special level 0 to 3, taken from mp/33 when the 0 key is used; potions set it to 0.
	 */
	private int special;
	/**
	 * Invulnerability and ring timer: 0 off, 100 for special levels 1 and 2, 107 for a potion, 200
	 * for level 3; draw_screen counts it up and resets it. Enemy contact and shots deal no damage
	 * while it is 100 or more.
	 */
	private int god;
	/**
	 * 1 keeps the hero climbing without a held key from row 1 until he reaches row 5 of the floor
	 * above.
	 */
	private int auto_move;
	/**
	 * Message code: "shop" during play when the entry tile leads to the shop, otherwise a shop
	 * result code that paint maps to a text image.
	 */
	private String msg;

	/**
	 * Dialogue trigger read from the object file: screen number, x, row and dialogue file number;
	 * a file number of 0 disables it.
	 */
	private int []sn_m;
	/**
	 * Dialogue pieces split on '@': the line count, the portrait digits, then one text per line.
	 */
	private String []strSN;
	/**
	 * Shop prices by column: 0 to 2 are weapons giving w_rng 2 to 4, 3 is a health potion and 4 a
	 * mana potion.
	 */
	private int []item_p;
	/**
	 * Potion counts, index 0 for health and 1 for mana, each kept at 9 or less.
	 */
	private int []pt;

	/**
	 * One slot per enemy across parallel arrays of 12, of which init_en loads 10. e_stage is its
	 * screen (-1 once gone), e_k its sprite base 0, 6 or 12 (negative while its death animation
	 * runs), e_dir 0 standing, 2 or 4 walking left or right, -1 or -2 falling, e_mo facing 0 right
	 * or 2 left (4 attack pose), and e_att 0 patrol, positive chase or attack, negative a hit-bar
	 * countdown.
	 */
	private int []e_stage;
	private int []e_x;
	private int []e_y;
	private int []e_y_gap;
	private int []e_k;
	private int []e_hp;
	private int []e_max_hp;
	private int []e_att;
	private int []e_att_time;
	private int []e_ai;
	private int []e_dir;
	private int []e_ai_time;
	private int []e_mo;
	private int []e_idx;
	private int []e_rng;
	/**
	 * e_et is the emote icon number and e_tt its display countdown; a negative e_tt draws the hit
	 * effect once.
	 */
	private int []e_et;
	private int []e_tt;
	private int []e_mo_stop;
	/**
	 * e_w_x, e_w_y and e_w_dir hold an enemy attack: position and timer, positive aiming left and
	 * negative aiming right, starting at ±44 for projectiles and ±19 for melee swings.
	 */
	private int []e_w_x;
	private int []e_w_y;
	private int []e_w_dir;
	/**
	 * Class 0 walks back and forth and hurts by touch; any other class adds the random idle, turn
	 * and walk-off choices of nor_ai and act_en.
	 */
	private int []ai_class;
	/**
	 * Pickups of the current floor in 8 slots: x unit, row, kind (0 taken, 1 gold, 2 chest, 3
	 * opened chest) and screen number.
	 */
	private int []o_x;
	private int []o_y;
	private int []o_k;
	private int []o_st;
	/**
	 * Tile codes of the current screen by [row][column]; the values are ASCII bytes from the .map
	 * file, with '1' (49) naming the first tile picture.
	 */
	private byte [][]map;

	private Image imgLL;
	private Image imgSlot;
	private Image imgOk;
	private Image[] imgNum;
	private Image imgDD;
	/**
	 * Reassigned by mode: the title prompt, the shop panel, then the in-game menu panel.
	 */
	private Image imgPT;
	private Image imgM_back;
	private Image imgM_back2;
	private Image imgCh;
	private Image imgTTT;
	private Image imgTTT2;
	private Image[] imgTile;
	private Image[] imgOB;
	private Image[] imgDe;
	private Image[] imgDDD;
	private Image imgPilll;
	private Image imgAw;
	private Image imgWel;
	/**
	 * Reassigned by mode: enemy frames for the title parade, 16 hero frames in play, 5 item icons
	 * in the shop and a mixed set in the intro scene; each load replaces the whole array.
	 */
	private Image[] imgHero;
	private Image imgFF;
	private Image imgBar;
	private Image imgBar2;
	private Image imgPil;
	private Image imgRing;
	private Image[] imgEnemy;
	private Image imgE_box;
	/**
	 * Holds the two logo images at start and the emote icons (w0 to w4) once play images load.
	 */
	private Image[] imgE;
	private Image imgBim;
	private Image[] imgE_att;
	private Image[] imgDead;
	private Image imgEff;

	private Image imgLogo;
	private Image imgLogo_b;
	private Image imgConCon;
	private Image imgConCon2;
	private Image imgM_menu;
	private Image imgOn;
	private Image imgOff;
	private Image imgCheck;
	private Image imgM_ok;
	private Image imgSkip;
	private Image imgPlay;
	private Image imgOp;
	private Image imgPause;

	/**
	 * Allocates the enemy arrays, starts the loop thread and loads the images the opening screens
	 * use. A failed load ends the try block, so that image and every later one in the block stay
	 * null.
	 */
	public GameScreen(Default df)
	{
		DF	=	df;
		sn_m	=	new int[4];
		item_p	=	new int[5];
		pt	=	new int[2];
		e_stage	=	new int[12];		
		e_x	=	new int[12];		
		e_y	=	new int[12];		
		e_y_gap	=	new int[12];
		e_k	=	new int[12];		
		e_hp	=	new int[12];		
		e_max_hp =	new int[12];
		e_att	=	new int[12];		
		e_att_time =	new int[12];
		e_ai	=	new int[12];		
		e_dir	=	new int[12];		
		e_ai_time =	new int[12];
		e_mo	=	new int[12];
		e_idx	=	new int[12];		
		e_rng	=	new int[12];
		e_et	=	new int[12];		
		e_tt	=	new int[12];
		e_mo_stop =	new int[12];		
		e_w_x	=	new int[12];
		e_w_y	=	new int[12];		
		e_w_dir	=	new int[12];
		ai_class =	new int[12];
		imgNum = new Image[10];
		// The thread starts before the images below load; screen is still 0, and that screen's
		// paint creates its own images.
		new Thread(this).start();
		setFullScreenMode(true);
		// Prices by shop column: weapons first, then the two potions.
		item_p[0] = 120;
		item_p[1] = 200;
		item_p[2] = 340;
		item_p[3] = 35;
		item_p[4] = 55;
		try
		{
			imgPT = Image.createImage("/ps.png");
			imgHero = new Image[10];
			imgE = new Image[2];
			// Title parade sprites: five enemy pairs, each pair being two animation frames that
			// paint indexes as i*2+m_mode.
			imgHero[0] = Image.createImage("/enemy[0]6.png");
			imgHero[1] = Image.createImage("/enemy[0]7.png");
			imgHero[2] = Image.createImage("/enemy[1]6.png");
			imgHero[3] = Image.createImage("/enemy[1]7.png");
			imgHero[4] = Image.createImage("/enemy[2]6.png");
			imgHero[5] = Image.createImage("/enemy[2]7.png");
			imgHero[6] = Image.createImage("/enemy[0]0.png");
			imgHero[7] = Image.createImage("/enemy[0]1.png");
			imgHero[8] = Image.createImage("/enemy[1]0.png");
			imgHero[9] = Image.createImage("/enemy[1]1.png");
			imgConCon = Image.createImage("/concon.png");
			imgSkip = Image.createImage("/m_skip.png");
			for(int i = 0; i < 10; i++)
			{
				// The first two logo images go to imgE, and the ten digit images 0.png to 9.png go
				// to imgNum for draw_int.
				if(i < 2) imgE[i] = Image.createImage("/logo"+i+".png");
				imgNum[i] = Image.createImage("/"+i+".png");
			}
			imgPilll = Image.createImage("/pil1.png");
			imgRing = Image.createImage("/fff0.png");
			imgAw = Image.createImage("/aw.png");
			imgWel = Image.createImage("/wel.png");
			imgOn = Image.createImage("/on.png");
			imgOff = Image.createImage("/off.png");
			imgCh = Image.createImage("/ch.png");
			imgM_back = Image.createImage("/m_back.png");
			imgM_back2 = Image.createImage("/m_back2.png");
			imgOp = Image.createImage("/b_option.png");
			imgPlay = Image.createImage("/b_play.png");
			imgPause = Image.createImage("/b_pause.png");
			imgOk = Image.createImage("/ez.png");
			imgM_ok = Image.createImage("/m_ok.png");
			imgCheck = Image.createImage("/arrow.png");
			imgBar = Image.createImage("/bar.png");
			imgBar2 = Image.createImage("/bar2.png");
			imgTTT = Image.createImage("/ttt.png");
			imgTTT2 = Image.createImage("/ttt2.png");
			imgLogo = Image.createImage("/logo.png");
			imgLogo_b = Image.createImage("/logo_b.png");
		}catch(Exception e){}
	}

	/**
	 * Saves one packed integer into record store name, chosen by flag: 0 hero HP and mp, 1 gold,
	 * potions and weapon level, 2 screen, column and chapter. Each store keeps a single record, so
	 * the three calls with stores a, b and c together make one save.
	 */
	public void addStage(String name, int flag)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bufStream);

			// mp never exceeds 100, so it fits below the thousands: 95 HP and 40 mp pack to 95040.
			if(flag == 0) out.writeInt(h_hp*1000 + mp);
			else if(flag == 1) 
			{
				// Potion counts stay at 9 or less and w_rng at 4 or less, so each takes one digit:
				// 57 gold, potions 3 and 2 and w_rng 2 pack to 57322.
				out.writeInt(gold*1000 + pt[0]*100 + pt[1] * 10 + w_rng);
			}
			else if(flag == 2) out.writeInt(stage*1000 + h_x * 10 + chap);
			byte[] data = bufStream.toByteArray();

			try
			{
				// A new store gives the first addRecord id 1, and every later save overwrites that
				// id.
				if (recordStore.getNumRecords() == 0)
				{
					recordStore.addRecord(data, 0, data.length);
				}
				else
				{
					recordStore.setRecord(1, data, 0, data.length);
				}
			}catch (Exception e){}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Closing in finally releases the store even when writing failed; errors are
			// swallowed.
			try{recordStore.closeRecordStore();}catch (Exception e2){ }
		}
	}

	/**
	 * Loads what addStage saved under the same name and flag; an empty store instead sets the
	 * values of a new game.
	 */
	public void printStage(String name, int flag)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(name, true);
			if(recordStore.getNumRecords() == 0)
			{
				if(flag == 0)
				{
					// Fills HP from whatever h_max_hp holds at this point.
					h_hp = h_max_hp;
					mp = 0;
   				}
   				else if(flag == 1)
   				{
   					gold = 20;
   					pt[0] = 1;
   					pt[1] = 1;
   					w_rng = 1;
				}
   				else if(flag == 2)
				{
					stage = 1;
					chap = 0;
					h_x = 3;
					h_y = 5;
   				}
   			}
   			else
   			{
   				try
   				{
					// Reads record 1 and unpacks it with the same digit layout, so 57322 gives 57
					// gold, potions 3 and 2 and w_rng 2.
					ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(1));
					DataInputStream stream1 = new DataInputStream(stream);
					if(flag == 0)
					{
						int tmp = stream1.readInt();
						h_hp = tmp/1000;
						mp = tmp % 1000;
					}
					else if(flag == 1)
   					{
   						int tmp = stream1.readInt();
   						gold = tmp/1000;
   						pt[0] = (tmp % 1000) / 100;
   						pt[1] = (tmp % 100) / 10;
   						w_rng = tmp % 10;
   					}
   					else if(flag == 2)
					{
						int tmp = stream1.readInt();
						// 4121 unpacks to screen 4, column 12 and chapter 1.
						stage = tmp/1000;
						h_x = (tmp % 1000) / 10;
						chap = tmp % 10;
   						// The row is not stored, so a loaded game always starts on row 5.
   						h_y = 5;
   					}
   				}catch(Exception e){}
   			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try{recordStore.closeRecordStore();}catch (Exception e2){ }
		}
	}

	/**
	 * Loads the image group named by st into its fields, replacing earlier arrays; del_img frees
	 * the same groups. A failed load ends the try block and leaves the rest of that group null,
	 * and the gc call afterwards reclaims what earlier groups dropped.
	 */
	public void load_img(int st)
	{
		try
		{
			// Group 10: hit effect, shot, death frames, emote box, icons w0 to w3 and the message
			// frame.
			if(st == 10)
			{
				imgE_box = Image.createImage("/w_box.png");
				
				imgBim = Image.createImage("/bim.png");
				imgE_att = new Image[2];
				imgE = new Image[4];
				imgDead = new Image[2];
				imgEff = Image.createImage("/eff.png");
				imgConCon2 = Image.createImage("/concon2.png");

				for(int i= 0; i < 4; i++)
				{
					imgE[i] = Image.createImage("/w"+i+".png");
					if(i < 2)
					{
	  						imgE_att[i] = Image.createImage("/e_att"+i+".png");
	  						imgDead[i] = Image.createImage("/dead"+i+".png");
	  				}
	 			}
 			}
 			else if(st == 9)
   			{
   				// Group 9: the three pickup sprites that draw_ob picks with o_k-1.
   				imgOB = new Image[3];
   				for(int i = 0; i < 3; i++)
   				{
   					imgOB[i] = Image.createImage("/OB"+i+".png");
   				}
 			}
 			else if(st == 11)
			{
				// Group 11: sixteen hero frames hero0 to hero15, indexed by h_mo+h_idx.
				imgHero = new Image[16];
				for(int i = 0; i < 16; i++)
				{	
  					imgHero[i] = Image.createImage("/hero"+i+".png");
  				}
 			}
 			else if(st == 100)
			{
				// Group 100: the weapon picture for the current w_rng; level 1 loads swing frames
				// ta0 and ta1 (and item1), levels 2 to 4 load item0 to item2 as the thrown item.
				imgDD = null;
				imgDDD = null;
				if(w_rng == 1)
				{
					imgDDD = new Image[2];
   					imgDDD[0] = Image.createImage("/ta0.png");
  					imgDDD[1] = Image.createImage("/ta1.png");
					imgDD = Image.createImage("/item1.png");
				}
   				else imgDD = Image.createImage("/item"+(w_rng-2)+".png");
   			}
			else if(st == 12)
			{
				// Group 12: tiles of the current chap plus two decorations; tiles 3 and 11 always
				// come from chapter 0.
				imgTile = new Image[12];
				imgDe = new Image[2];

				for(int i= 0; i < 12; i++)
				{
					if(i != 3 && i != 11) imgTile[i] = Image.createImage("/tile["+chap+"]"+i+".png");
					else imgTile[i] = Image.createImage("/tile[0]"+i+".png");
					if(i < 2) imgDe[i] = Image.createImage("/de"+i+".png");
				}
   			}
			else if(st == 13)
			{
				// Group 13: 14 enemy frames. Slots 0 to 11 come from the chapter's own files,
				// except that chapter 2 takes slots 0 to 5 from its frames 6 to 11 and slots 6 to
				// 11 from chapter 0's frames 6 to 11; slots 12 and 13 are shared by every chapter.
				imgEnemy = new Image[14];
				for(int i = 0; i < 14; i++)
				{	
					if(i < 12)
					{
						if(i < 6)
						{
	  						if(chap == 2) imgEnemy[i] = Image.createImage("/enemy[2]"+(i+6)+".png");
	  						else imgEnemy[i] = Image.createImage("/enemy["+chap+"]"+i+".png");
	  					}
	 					else
	 					{
	 						if(chap == 2) imgEnemy[i] = Image.createImage("/enemy[0]"+(i)+".png");
	 						else imgEnemy[i] = Image.createImage("/enemy["+chap+"]"+i+".png");
	 					}
	 				}
	 				else imgEnemy[i] = Image.createImage("/enemy"+i+".png");
 				}
 			}
			else if(st == 20)
			{
				// Group 20: the shot picture of the current special level.
				imgPil = Image.createImage("/pil"+special+".png");
			}
			else if(st == 15)
   			{
   				// Group 15 for the chapter and ending scenes: seven slots filled as two nina, two
   				// dog and two dem frames, with w4 last.
   				imgOB = new Image[7];
   				for(int i = 0; i < 6; i++)
   				{
					if(i < 2) imgOB[i] = Image.createImage("/nina"+i+".png");
   					else if(i < 4) imgOB[i] = Image.createImage("/dog"+(i-2)+".png");
   					else imgOB[i] = Image.createImage("/dem"+(i-4)+".png");
 				}
				imgOB[6] = Image.createImage("/w4.png");
 			} 
			else if(st == 50)
			{
				// Group 50: the shop panel and five item icons, stored in imgHero, so leaving the
				// shop must reload group 11.
				imgPT = Image.createImage("/shop.png");
   				imgHero = new Image[5];
   				for(int i = 0; i < 5; i++)
   				{
					imgHero[i] = Image.createImage("/item"+i+".png");
 				}
			}
  			else if(st == 2)
			{
  				imgLogo = Image.createImage("/logo.png");
     				imgLogo_b = Image.createImage("/logo_b.png");
     				// The menu picture follows menu_mode.
     				if(menu_mode == 0) imgLL = Image.createImage("/mm.png");
     				else if(menu_mode == 1) imgLL = Image.createImage("/mm1.png");
			}
			else if(st == 200)
			{
				// Group 200 for the intro scene: imgEnemy slots 0-1 nina, 2-5 and 6-9 chapter-0
				// enemy frames, 11-12 dem, 13-14 dog; imgHero gets hero0 to hero3 and hero15 in
				// slot 4.
				imgHero = new Image[5];
				imgEnemy = new Image[15];
				imgE = new Image[5];
				imgE_box = Image.createImage("/w_box.png");

				for(int i = 0; i < 5; i++)
				{
					imgE[i] = Image.createImage("/w"+i+".png");
					if(i < 2)
					{
						imgEnemy[i] = Image.createImage("/nina"+i+".png");
						imgEnemy[i+11] = Image.createImage("/dem"+i+".png");
						imgEnemy[i+13] = Image.createImage("/dog"+i+".png");
					}
					if(i < 4)
					{
						imgEnemy[i+2] = Image.createImage("/enemy[0]"+i+".png");
						imgEnemy[i+6] = Image.createImage("/enemy[0]"+(i+6)+".png");
						imgHero[i] = Image.createImage("/hero"+i+".png");
					}
					else imgHero[i] = Image.createImage("/hero15.png");
				}
			}
			else if(st == 400)	//메뉴
			{
				// Group 400: the in-game menu panel, stored in imgPT.
				imgPT = Image.createImage("/s_menu.png");
			}
			else if(st == -3)
			{
				// Groups -3 and -4 load the picture for the menu page of that number; del_img
				// frees it under -100.
				imgM_menu = Image.createImage("/option.png");
			}
			else if(st == -4)
			{
				imgM_menu = Image.createImage("/text10.png");
			}
		}catch(Exception e){}
		System.gc();
	}

	/**
	 * Drops the references of one image group so the gc call below can reclaim the memory; group
	 * numbers match load_img, with -100 for the menu-page picture.
	 */
	public void del_img(int st)
	{
  		if(st == 10)
		{
  			imgE_box = null;
			imgE = null;
			imgEff = null;
			imgBim = null;
			imgE_att = null;
			imgDead = null;
  			imgConCon2 = null;
 		}
		else if(st == 9)
		{
			imgOB = null;
		}
		else if(st == 11)
		{
			imgHero = null;
		}
 		else if(st == 100)
  		{
			imgDD = null;
	  		imgDDD = null;
		}
 		else if(st == 12)
		{
			imgTile = null;
			imgDe = null;
		}
		else if(st == 13)
		{
			imgEnemy = null;
		}
		else if(st == 20)
		{
   			imgPil = null;
   		}
		else if(st == 15)
     		{
			imgOB = null;
 		}
	   	else if(st == 50)
		{
  			imgPT = null;
			imgHero = null;
		}
  		else if(st == 2)
		{
  			imgLogo = null;
     			imgLogo_b = null;
     			imgLL = null;
     		}
		else if(st == 200)
		{
   			imgHero = null;
			imgEnemy = null;
			imgHero = null;
			imgEnemy = null;
			imgE = null;
  			imgE_box = null;
  		}
  		else if(st == -100)
  		{
  			imgM_menu = null;
  		}
  		else if(st == 400) imgPT = null;
		System.gc();
	}

	/**
	 * Draws the framed panel shared by the in-game menu, help and option pages: three outlines
	 * around a 129x89 body with its top and bottom art.
	 */
	public void draw_mback(Graphics g)
	{
		g.setColor(15442176);
		g.drawRect(10,73,134, 94);
		g.drawRect(12,75,130, 90);
		g.setColor(16767590);
		g.drawRect(11,74,132, 92);
		g.setColor(10908416);
  		g.fillRect(13,76,129,89);
  		g.drawImage(imgM_back, 13,76, 20);
  		g.drawImage(imgM_back2, 13,159, 20);
	}

	/**
	 * Prepares a play session and then switches to screen 10: resets hero and input state, fixes
	 * HP for the chapter, loads the play image groups, sets weapon damage, reads enemies, objects
	 * and the map of the current screen, and builds the tile buffer.
	 */
	public void init_game()
	{
		// m_mode 3 is a new game after the intro: fresh stats on screen 1 of chapter 0.
		if(m_mode == 3)
		{
			h_max_hp = 130;
			h_hp = 130;
			mp = 0;
			gold = 20;
			pt[0] = 1;
			pt[1] = 1;
			stage = 1;
			chap = 0;
			h_x = 3;
			h_y = 5;
			w_rng = 1;
		}
		// Clears movement, attack, dialogue and invulnerability state so nothing from a previous
		// session or menu carries over.
		tmp_move = 0;
		auto_move = 0;
		key_pp = false;
		sadari = 0;
		ing_ss = false;
		att_d = 0;
		h_idx = 0;
		h_mo = 0;
		h_dir = 0;
		h_dem = 0;
		y_gap = 0;
		mo_stop = 0;
		h_att = 0;
		god = 0;
		msg = null;
		// state 1 with p_mode 0 makes the first paint draw the HUD and start the countdown.
		state = 1;
		p_mode = 0;

		ani_step = 0;
		load_img(9);
		if(m_mode != 100)
		{
			// A continued game with low HP is raised to 30, so a save of 20 HP loads as 30.
			if(h_hp < 25) h_hp = 30;
			// Maximum HP falls with the chapter: 130, 95, 80.
			if(chap == 0) h_max_hp = 130;
			if(chap == 1) h_max_hp = 95;
			if(chap == 2) h_max_hp = 80;

			// The first screen of a chapter heals fully; elsewhere HP is clamped, so 120 saved HP
			// in chapter 1 becomes 95.
			if(stage == 1) h_hp = h_max_hp;
			else if(h_hp > h_max_hp) h_hp = h_max_hp;
			load_img(10);
			load_img(100);
			load_img(11);
			load_img(12);
			load_img(13);
		}
		else
		{
			// Chapter start after its scene (m_mode 100): lower maximum HP, a full heal, screen 1
			// at column 2, and an immediate save so that continuing resumes here; this branch
			// loads no image groups itself.
			if(chap == 0) h_max_hp = 125;
			if(chap == 1) h_max_hp = 90;
			if(chap == 2) h_max_hp = 75;

			h_hp = h_max_hp;
			stage = 1;
			h_x = 2;
			h_y = 5;

			addStage("a",0);
			addStage("b",1);
			addStage("c",2);
		}
		// Damage per hit from the weapon level: w_rng 3 gives 15.
		w_dem = (w_rng - 1)*5+5;
		init_en();
		init_ob();
		try
		{
			// The play buffer is 176x174, ending where the HUD strip starts at y 174.
			imgBuf = Image.createImage(176,174);
			buf_g = imgBuf.getGraphics();
		}catch(Exception e){}
		// make_buf draws from the map just read, so the map must be built first.
		make_map(8,8);
		make_buf(8,8);
		screen = 10;
		game_on = true;
	}

	/**
	 * Loads the dialogue file named by sn_m[3] and splits it on '@' into strSN. Text after the
	 * last '@' is dropped, so padding bytes past the end of the file never reach a piece.
	 */
	public void load_sn(int stage)
	{
		byte[] t_byte = get_bytes(Integer.toString(sn_m[3])+".sn", 400);
		String ss = new String(t_byte);
		Object oo = null;
	      	char[] cc = new char[ss.length()];
	      	char[] c = ss.toCharArray();
		strSN = new String[15];
		int c_idx = 0;
		int for_idx = 0;
		for(int i = 0; i < ss.length(); i++)
        	{
          		if(c[i]=='@')
          		{
          			strSN[for_idx] = ss.substring(c_idx, i);
          			c_idx = i+1;
          			for_idx++;
               	}
		}
		// The first piece is the number of lines; screen 77 advances m_mode until it reaches
		// ani_step-1.
		ani_step = Integer.parseInt(strSN[0]);
	}

	/**
	 * Reads the enemy file of the current floor, named by floor number and chapter (screen 5 of
	 * chapter 1 gives "2[1].en"). Its 60 bytes are five 12-byte rows of ASCII digits: kind, AI
	 * class, screen, x and row, of which the first 10 columns are used.
	 */
	public void init_en()
	{
		byte[] t_byte = get_bytes( Integer.toString((stage - 1)/3+1)+"["+chap+"].en", 60);
		for(int i = 0; i < 10; i++)
		{
			// Digit '1' gives sprite base 0, '2' gives 6 and '3' gives 12.
			e_k[i] = (t_byte[i]-48)*6-6;
			// Attack reach in x units: 6 for kind 6, which swings, and 15 for kind 0, which
			// shoots.
			if(e_k[i] == 6) e_rng[i] = 6;
			else if(e_k[i] == 0) e_rng[i] = 15;
			ai_class[i] = t_byte[i+12]-48;
			e_stage[i] = t_byte[i+24]-48;
			e_x[i] = t_byte[i+36]-48;
			e_y[i] = t_byte[i+48]-48;
			e_ai_time[i] = 2;
			e_att_time[i] = 0;
			e_att[i] = 0;
			e_ai[i] = 0;
			e_dir[i] = 0;
			e_y_gap[i] = 0;
			e_ai_time[i] = 0;
			e_mo[i] = 0;
			e_idx[i] = 0;
			e_et[i] = 0;
			e_tt[i] = 0;
			e_mo_stop[i] = 0;
			e_w_x[i] = 0;
			e_w_y[i] = 0;
			e_w_dir[i] = 0;
			// HP grows by 23 per chapter: kind 6 in chapter 2 gets 46+30+6 = 82.
			e_max_hp[i] = e_hp[i] = chap*23+30+e_k[i];
		}
	}

	/**
	 * Reads the 36-byte object file of the current floor: eight digits each of x, row, kind and
	 * screen, then four digits for the dialogue trigger. The arrays are created anew here, so
	 * entering a floor resets its taken pickups and opened chests.
	 */
	public void init_ob()
	{
		byte[] t_byte = get_bytes((stage - 1)/3+1+"["+chap+"].ob", 36);

		o_x = new int[8];
		o_y = new int[8];
		o_k = new int[8];
		o_st = new int[8];

		for(int i = 0; i < 8; i++)
		{
			// The last four digits fill sn_m: screen, x, row and dialogue file number.
			if(i < 4) sn_m[i] = t_byte[i + 32] - 48;
			o_x[i] = t_byte[i] - 48;
			o_y[i] = t_byte[i+8] - 48;
			o_k[i] = t_byte[i+16] - 48;
			o_st[i] = t_byte[i+24] - 48;
		}
	}

	/**
	 * Reads up to leng bytes of a bundled resource with a single read; if the resource is missing,
	 * the exception is swallowed and the buffer keeps its zero bytes.
	 */
	public byte[] get_bytes( String file_name, int leng )
	{
		t_byte = null;
		t_byte = new byte[leng];						
		try
		{
		this.getClass().getResourceAsStream("/"+file_name).read( t_byte );   
		}catch(Exception e){}
		return t_byte;
	}

	/**
	 * Picks the map file for the current screen and copies its bytes row by row into a y by x
	 * grid. Chapter 2 reuses maps: floor index 1 loads chapter 0's screen plus 9 (screen 4 loads
	 * "13[0]"), floor 3 loads chapter 0's screen minus 3, and floors 4 and 6 load chapter 1's
	 * screen minus 3. Screens above 100 use the bare number.
	 */
	public void make_map(int y, int x)
	{
		System.gc();
		Object oo = null;
		String fn;
		if(stage > 100) fn = String.valueOf(stage);
		else if(chap == 2 && (stage-1)/3 == 1) fn = (stage+9)+"[0]";
		else if(chap == 2 && (stage-1)/3 == 3) fn = (stage-3)+"[0]";
		else if(chap == 2 && (stage-1)/3 == 4) fn = (stage-3)+"[1]";
		else if(chap == 2 && (stage-1)/3 == 6) fn = (stage-3)+"[1]";
		else fn = stage+"["+chap+"]";
		byte[] tt_byte = get_bytes(fn+".map", 64);
		map = new byte[y][x];

		int mo_a = 0;
		int map_idx = 0;
		for(int i = 0; i < x*y; i++)
		{
			// A new row starts every x bytes, so with x = 8 byte 19 lands in row 2, column 3.
			if(i != 0 && i%x == 0) map_idx++;
			map[map_idx][i%x] = tt_byte[i];
		}
	}

	/**
	 * Paints the static layer into imgBuf: background, side bars, then each tile at column
	 * j*21+START_X and row i*24, picking imgTile by code minus 49.
	 */
	public void make_buf(int y, int x)
	{
		buf_g.setColor(8304127);
		buf_g.fillRect(0,0,176,176);
		buf_g.drawImage(imgBar, 0,0, 20);
		buf_g.drawImage(imgBar2, 172,0, 20);
		int st = 0;
		for(int i = 0; i < y; i++)
		{
			for(int j = 0; j < x; j++)
			{
				st = map[i][j];
				// Code 65 leaves the background showing.
				if(st == 65) continue;
				// A code 49 below a 53, 54 or 55 first gets tile 5 painted under it.
				if(st == 49)
				{
					if(map[i-1][j] == 54
					|| map[i-1][j] == 53
					|| map[i-1][j] == 55) buf_g.drawImage(imgTile[5], j*21 + START_X, i*24, 20);
				}
				// Codes 57 and 58 draw their decoration 15 px above the tile and then share tile
				// 57's picture.
				if(st > 56 && st < 59)
				{
					buf_g.drawImage(imgDe[st - 57], j*21 + 4 + START_X, i*24-15, 20);
					st = 57;
				}
				// Codes above 59 skip two pictures: code 60 becomes 58 and draws imgTile[9].
				if(st > 59) st = st - 2;

				buf_g.drawImage(imgTile[st - 49], j*21 + START_X, i*24, 20);
			}
		}
	}

	/**
	 * Same as make_map, but for scene maps of 10 rows by 9 columns read from 90 bytes.
	 */
	public void make_map2()
	{
		System.gc();
		Object oo = null;
		String fn;
		if(stage > 100) fn = String.valueOf(stage);
		else if(chap == 2 && (stage-1)/3 == 1) fn = (stage+9)+"[0]";
		else if(chap == 2 && (stage-1)/3 == 3) fn = (stage-3)+"[0]";
		else if(chap == 2 && (stage-1)/3 == 4) fn = (stage-3)+"[1]";
		else if(chap == 2 && (stage-1)/3 == 6) fn = (stage-3)+"[1]";
		else fn = stage+"["+chap+"]";
		byte[] tt_byte = get_bytes(fn+".map", 90);
		map = new byte[10][9];

		int mo_a = 0;
		int map_idx = 0;
		for(int i = 0; i < 90; i++)
		{
			if(i != 0 && i%9 == 0) map_idx++;
			map[map_idx][i%9] = tt_byte[i];
		}
	}

	/**
	 * Rebuilds imgBuf at 176x188 for the scenes and draws 9 columns shifted 17 px left: START_X-17
	 * puts column 0 at -13, so the 189 px of tiles end at 176.
	 */
	public void make_buf2()
	{
		imgBuf = null;
		System.gc();
		try
		{
			imgBuf = Image.createImage(176,188);
			buf_g = imgBuf.getGraphics();
		}catch(Exception e){}
		buf_g.setColor(8304127);
		buf_g.fillRect(0,0,176,200);
		int st = 0;
		for(int i = 0; i < 10; i++)
		{
			for(int j = 0; j < 9; j++)
			{
				st = map[i][j];
				if(st == 65) continue;
				if(st == 49)
				{
					if(map[i-1][j] == 54
					|| map[i-1][j] == 53
					|| map[i-1][j] == 55) buf_g.drawImage(imgTile[5], j*21 + START_X - 17, i*24, 20);
				}
				if(st > 56 && st < 59)
				{
					buf_g.drawImage(imgDe[st - 57], j*21 + 4 + START_X - 17, i*24-15, 20);
					st = 57;
				}

				if(st > 59) st = st - 2;

				buf_g.drawImage(imgTile[st - 49], j*21 + START_X - 17, i*24, 20);
			}
		}
	}

	/**
	 * Applies a hero hit at x unit ww_x on row ww_y to the first live enemy of this screen within
	 * 2 units; kind 12 and falling enemies are skipped. The hit pushes the enemy one unit along
	 * dir while its x is inside 2 to 22, starts the knockback bounce and hit effect, and takes
	 * w_dem, or 5 during a jump attack (h_mo 13 or 14). It returns 1 on a hit so callers can stop
	 * the weapon or bounce, else 0.
	 */
	public int check_att(int ww_x, int ww_y, int dir)
	{
		for(int i = 0; i < 10; i++)
		{
			if(e_stage[i] == stage && e_hp[i] > 0 && e_k[i] != 12 && e_dir[i] > -1)
			{
    		    		if(ww_x > e_x[i]-3 && ww_x < e_x[i]+3)
    		    		{
    		    			if(ww_y == e_y[i])
    		    			{
    		    				if(e_x[i] > 1 && e_x[i] < 23) e_x[i] += dir;
    		    				// dir-2 records the side of the blow as -1 (pushed right) or -3
    		    				// (pushed left); draw_screen's knockback step reads it.
    		    				e_att[i] = dir-2;
    		    				e_tt[i] = -3;
    		    				e_y_gap[i] = -3;
    		    				if(h_mo < 13) e_hp[i] -= w_dem;
    		    				else e_hp[i] -= 5;
    		    				MPlay(3);
    		    				// e_k -10 starts the death animation, which draw_screen counts up.
    		    				if(e_hp[i] < 1) e_k[i] = -10;
    		    				return 1;
    		    			}
    		    		}
			}
		}
		return 0;
	}

	/**
	 * Creates the picture from the resource on every call and draws it through gg rather than a
	 * paint argument; a missing file draws nothing.
	 */
	public void draw_img(String s, int x, int y, int anc)
	{
		try
		{
			gg.drawImage(Image.createImage("/"+s+".png"), x,y, anc);
		}catch(Exception e){}
	}

	/**
	 * Redraws the HP and mp bars and three gauge pips straight onto gg. Bar widths scale: 65 of
	 * 130 HP fills 18 of 36 px, and 50 mp fills 18 of 37 px.
	 */
	public void draw_stat()
	{
		gg.setColor(6160384);
		gg.fillRect(77,182,36,5);
		gg.fillRect(134,182,37, 5);
		gg.setColor(16750239);
  		gg.fillRect(77,182,36*h_hp/h_max_hp,1);
  		gg.setColor(15138898);
  		gg.fillRect(77,183,36*h_hp/h_max_hp,2);
  		gg.setColor(244514843);
  		gg.fillRect(77,185,36*h_hp/h_max_hp,2);
  		gg.setColor(7196662);
  		gg.fillRect(134,182,37*mp/max_mp,1);
  		gg.setColor(33023);
  		gg.fillRect(134,183,37*mp/max_mp, 2);
  		gg.setColor(2304393);
  		gg.fillRect(134,185,37*mp/max_mp, 2);

		gg.drawImage(imgTTT2, 142,179, 20);
		gg.drawImage(imgTTT2, 156,179, 20);
		gg.drawImage(imgTTT2, 169,179, 20);
		// Pips light above 32, 65 and 98, matching the special levels 1, 2 and 3 that mp/33 gives.
		if(mp > 32) gg.drawImage(imgTTT, 142,179, 20);
		if(mp > 65) gg.drawImage(imgTTT, 156,179, 20);
		if(mp > 98) gg.drawImage(imgTTT, 169,179, 20);
	}

	/**
	 * Draws a number of up to three digits from imgNum, most significant first and 4 px apart;
	 * numbers of two or more digits start 2 px further left. For 57, n is {7, 5}, so 5 is drawn at
	 * a-2 and 7 at a+2.
	 */
	public void draw_int (Graphics g, int num, int a, int b)
	{
		int len = 1;
		if(num / 100 > 0) len = 3;
		else if(num / 10 > 0) len = 2;
		int n[] = new int[len];

		if(len == 3)
		{
			n[2] = num / 100;
			n[1] = (num / 10) % 10;
			n[0] = num % 10;
		}
		else if(len == 2)
		{
			n[1] = num / 10;
			n[0] = num % 10;
		}
		else if(len == 1) n[0] = num;
		for(int i = len; i > 0; i--)
		{
			if(num < 10) g.drawImage(imgNum[n[i-1]],a+4*(len-i),b, 20);
			else
			{
				g.drawImage(imgNum[n[i-1]],a+4*(len-i)-2,b,20);
			}
		}
	}

	/**
	 * Puts enemy index into chase mode when the hero is on its row, not in the entry pose, and on
	 * the side it faces (e_mo 2 looks left, 0 looks right); an idling enemy (emote 4) and kind 12
	 * never notice him. On success it shows emote 3 for 4 frames; otherwise it clears e_att.
	 */
	public void find_hero(int index, int up, int down)
	{
		if(e_et[index] != 4 && e_k[index] != 12 && e_y[index] == h_y && h_mo != 12 && (e_mo[index] == 2 && e_x[index] >= h_x || e_mo[index] == 0 && e_x[index] <= h_x))
		{
    		    	e_att[index] = 1;
    		    	e_ai_time[index] = 3;
    		    	e_att_time[index] = 1;
    		    	e_tt[index] = 4;
    		    	e_et[index] = 3;
    		}
    		else e_att[index] = 0;
	}

	/**
	 * Picks the next patrol action once e_ai reaches e_ai_time. For classes other than 0, about
	 * one time in three the enemy stops: one stop in three idles with emote 4 for 25 to 35 frames,
	 * the rest face a new way with a random emote. Otherwise it walks, going right two times in
	 * three when x is under 7 and left two times in three when x is over 17. Class 0 only starts
	 * walking right when stopped.
	 */
	public void nor_ai(int index, int up, int down)
	{
		if(ai_class[index] != 0)
		{
			if(get_rnd(3) == 0)
			{
				if(get_rnd(3) == 0)		//기본자세
				{
					e_et[index] = 4;
					e_ai_time[index] = e_tt[index] = 30+get_rnd(6);
				}
				else
				{
					e_mo_stop[index] = 0;
					if(e_x[index] < 7)
					{
						if(get_rnd(3) == 0) e_mo[index] = 2;
						else e_mo[index] = 0;
					}
					else if(e_x[index] > 17)
					{
						if(get_rnd(3) == 0) e_mo[index] = 0;
						else e_mo[index] = 2;
					}
					else if(get_rnd(2) == 0) e_mo[index] = 2;
					else e_mo[index] = 0;
		    			// get_rnd2 gives 0 to 2, and 0 becomes emote 5, so the emote is 1, 2 or 5.
		    			int rr = get_rnd2(3);
					if(rr == 0) rr = 5;
					e_et[index] = rr;
					e_tt[index] = 5;
					e_ai_time[index] = 20;
				}
				e_dir[index] = 0;
			}
			else
			{
				if(e_x[index] < 7)		//오른쪽으로
				{
    		    			if(get_rnd(3) == 0)
					{
						e_dir[index] = 2;
 						e_mo[index] = 2;
 					}
					else
					{
						e_dir[index] = 4;
						e_mo[index] = 0;
					}
				}
				else if(e_x[index] > 17)
				{
    					if(get_rnd(3) == 0)
					{
						e_dir[index] = 4;
						e_mo[index] = 0;
					}
					else
					{
						e_dir[index] = 2;
 						e_mo[index] = 2;
 					}
				}
				else if(get_rnd(2) == 0)
				{
					e_dir[index] = 2;
 					e_mo[index] = 2;
 				}
				else
				{
					e_dir[index] = 4;
					e_mo[index] = 0;
				}
				e_ai_time[index] = 5;
     			}
 		}
		else if(e_dir[index] == 0) e_dir[index] = 4;
	}

	/**
	 * Tests touch damage from enemy c_index, calling dec_hp and returning 1 on contact. Off
	 * ladders, contact means the same row, within 1 unit and y_gap 0. On a ladder (h_mo 10) the
	 * y_gap thresholds decide whether the climbing hero still overlaps his own row or already
	 * reaches the row 2 above or below.
	 */
	public int collision(int c_index)
	{
		if(h_mo != 10)
		{
  			if(h_dem == 0 && h_x-e_x[c_index] < 2 && h_x-e_x[c_index] > -2 && h_y == e_y[c_index] && y_gap == 0)
  			{
  				dec_hp(c_index);
				return 1;
			}
		}
		else if(h_dir == 6)
		{
 			if(h_y == e_y[c_index])
 			{
  				if(h_dem == 0 && h_x-e_x[c_index] < 2 && h_x-e_x[c_index] > -2 && y_gap > -13)
				{
  					dec_hp(c_index);
					return 1;
				}
			}
			else if(h_y-2 == e_y[c_index])
			{
				if(h_dem == 0 && h_x-e_x[c_index] < 2 && h_x-e_x[c_index] > -2 && y_gap < -24)
				{
  					dec_hp(c_index);
					return 1;
				}
			}
		}
		else if(h_dir == 8)
		{
 			if(h_y+2 == e_y[c_index])
 			{
  				if(h_dem == 0 && h_x-e_x[c_index] < 2 && h_x-e_x[c_index] > -2 && y_gap > 35)
				{
  					dec_hp(c_index);
					return 1;
				}
			}
			else if(h_y == e_y[c_index])
			{
				if(h_dem == 0 && h_x-e_x[c_index] < 2 && h_x-e_x[c_index] > -2 && y_gap < 24)
				{
  					dec_hp(c_index);
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Moves a patrolling enemy one unit per frame. Before stepping left it checks the floor 2
	 * units ahead, before stepping right 1 unit ahead; with no floor, class 0 turns, and other
	 * classes turn back two times in three (always when e_y is 5 or more) or else walk off and
	 * fall. Class 0 also pushes the hero 2 units on contact, which can start his fall and stops a
	 * walk or turns a sideways jump into an in-place one.
	 */
	public void act_en(int index)
	{
 		if(e_dir[index] == 2)		//왼쪽으로 기어가기
		{
			if(e_x[index] < 2)
			{
				if(ai_class[index] == 0) e_dir[index] = 4;
			}
			else
			{
 				if(check_map(e_x[index]-2, e_y[index], 2) < 0)
 				{
 					if(ai_class[index] == 0)
					{
						e_dir[index] = 4;
						return;
					}
					else
					{
						if(get_rnd(3) != 0 || e_y[index] >= 5)
						{
							// Lowering e_ai delays the next nor_ai choice by three frames.
							e_ai[index] -= 3;
  	    						e_dir[index] =4;
  	    						e_mo[index] = 0;
  	    						return;
  	    					}
  	    					else e_dir[index] = -1;
 					}
 				}
 				if(ai_class[index] == 0 && god < 100 && collision(index) == 1)
 				{
  		    			e_dir[index] = 4;
 					if(h_x > 2)
					{
						if(h_mo != 10) h_x -=2;
  		    				if(check_map(h_x-1, h_y, 2) < 0)
						{
							h_dir = -1;
							h_idx = 0;
							if(h_mo < 6) h_mo += 7;
							mo_stop = 1;
						}
					}

					if(h_dir == 4) h_dir = 0;
					else if(h_dir > 11 && h_dir < 19) h_dir = 10;
				}
				e_x[index]--;
			}
		}
		else if(e_dir[index] == 4)		//오른쪽으로 기어가기
 		{
 			if(e_x[index] > 22)
			{
 				if(ai_class[index] == 0) e_dir[index] = 2;	//방향 전환
 			}
 			else
 			{
 				if(check_map(e_x[index]+1, e_y[index], 2) < 0)
 				{
 					if(ai_class[index] == 0) 
					{
						e_dir[index] = 2;
						return;
					}
					else
					{
  	    					if(get_rnd(3) != 0 || e_y[index] >= 5)
  	    					{
							e_ai[index] -= 3;
							e_dir[index] = 2;
							e_mo[index] = 2;
							return;
						}
						else e_dir[index] = -2;
					}
				}
   				if(ai_class[index] == 0 && god < 100 && collision(index) == 1)
				{
  		    			e_dir[index] = 2;
            				if(h_x < 22)
					{
						if(h_mo != 10) h_x += 2;
						if(check_map(h_x, h_y, 2) < 0)
						{
							h_dir = -2;
							h_idx = 0;
							if(h_mo < 6) h_mo += 7;
							mo_stop = 1;
						}
  		    			}
					
					if(h_dir == 2) h_dir = 0;
					else if(h_dir > 11 && h_dir < 19) h_dir = 10;
				}
				e_x[index]++;
			}
		}
		else if(e_dir[index] < 0)	//공중
		{
			if(e_y_gap[index] > 32)	//후판정으로 위치 이동
			{
  	    			e_y_gap[index] = 0;
				e_y[index] += 2;

				// Dropping below row 5 removes the enemy; otherwise it lands in chase mode with
				// emote 1 when there is floor, or keeps falling from a 10 px offset.
				if(e_y[index] > 5)
				{
					e_stage[index] = -1;
					return;
				}
				e_att[index] = 1;
  	    			e_et[index] = 1;
  				e_tt[index] = 5;
  	    			if(check_map(e_x[index]-1, e_y[index], 2) > 0)
  	    			{
  	    				e_dir[index] = 0;
  	    			}
  	    			else
  	    			{
  	    				e_att[index] = 0;
  	    				e_y_gap[index] += 10;
  	    			}
  	    		}
  	    		else e_y_gap[index] += 8;
  	    		if(e_dir[index] == -1)
  	    		{
				if(e_x[index] > 1) e_x[index]--;
			}
  	    		else if(e_dir[index] == -2)
  	    		{
 				if(e_x[index] < 23) e_x[index]++;
 			}
 		}
 	}

    	/**
    	 * Chase and attack step for an enemy with positive e_att. On the hero's row with no attack
    	 * in flight, it attacks when within e_rng units: kind 6 starts a swing timer of ±19, kind
    	 * 0 a projectile timer of ±44 from one unit ahead. Otherwise it chases one unit when the
    	 * floor continues. After 30 frames, a hero on another row or in the entry pose ends the
    	 * chase with emote 3.
    	 */
    	public void att_hero(int index)
    	{
		e_att_time[index]++;
    		if(e_y[index] == h_y && e_w_dir[index] == 0 && h_mo != 12)
    		{
    			if(e_x[index] >= h_x)
    		    	{
    		    		if(e_x[index] - h_x < e_rng[index])
    		    		{
    		    			e_att[index] = 11;
    		    			e_mo[index] = 4;
    		    			e_idx[index] = 1;
    		    			e_mo_stop[index] = 1;
    		    			e_dir[index] = 0;
    		    			e_w_x[index] = e_x[index]-1;
    		    			e_w_y[index] = e_y[index];
    		    			if(e_k[index] == 6) e_w_dir[index] = 19;
    		    			else if(e_k[index] == 0) e_w_dir[index] = 44;
    		    		}
    		    		else if(e_att[index] == 1)
    		    		{
    		    			if(check_map(e_x[index]-2, e_y[index], 2) >= 0)
    		    			{
	    		    			e_x[index]--;
	    		    			e_mo[index] = 2;
	    		    		}
    		    		}
    		    	}
    		    	else if(e_x[index] <= h_x)
    		    	{
    		    		if(h_x - e_x[index] < e_rng[index])
				{
					e_att[index] = 12;
					e_dir[index] = 0;
					e_mo[index] = 4;
    					e_idx[index] = 0;
    					e_mo_stop[index] = 1;
    		    			e_w_x[index] = e_x[index]+1;
    		    			e_w_y[index] = e_y[index];
    		    			if(e_k[index] == 6) e_w_dir[index] = -19;
    		    			else if(e_k[index] == 0) e_w_dir[index] = -44;
    		    		}
    		    		else if(e_att[index] == 1)
    		    		{
    		    			if(check_map(e_x[index]+1, e_y[index], 2) >= 0)
    		    			{
	    		    			e_x[index]++;
	    		    			e_mo[index] = 0;
	    		    		}
				}
			}
		}
		if(e_att_time[index] > 30 && (e_y[index] != h_y || h_mo == 12))
		{
			e_att_time[index] = 0;
			e_att[index] = 0;
 			e_et[index] = 3;
 		}
    	}


    	/**
    	 * Tests an enemy shot or swing at ww_x on row ww_y against the hero. dir is its reach and
    	 * side, positive for attacks from the right: with dir 2 and h_x 10 any ww_x from 7 to 12
    	 * hits, and a swing uses 5. The y_gap limit depends on jump or ladder state. A hit removes
    	 * the shot and, unless the hero is invulnerable, calls dec_hp, may push him one unit away
    	 * or start a fall, and stops a walk or sideways jump.
    	 */
    	public void check_h(int ww_x, int ww_y, int dir, Graphics g, int index)
    	{
    		int push = 0;
    		if(h_dem == 0 && ww_y == h_y && h_dir >-1)
    		{
    			if(h_mo != 10)
			{
 				if(dir > 0)
 				{
					if(h_x+dir >= ww_x && h_x-dir-1 <= ww_x && y_gap > -10) push = -2;
				}
				else
				{
					if(h_x+dir <= ww_x && h_x-dir >= ww_x && y_gap > -10) push = 2;
				}
			}
			else if(h_dir == 8)
    	    		{
    	    			if(dir > 0)
 				{
					if(h_x+dir >= ww_x && h_x-dir-1 <= ww_x && y_gap < 12) push = -2;
				}
				else
				{
					if(h_x+dir <= ww_x && h_x-dir >= ww_x && y_gap < 12) push = 2;
				}
			}
			else
			{
				if(dir > 0)
 				{
					if(h_x+dir >= ww_x && h_x-dir-1 <= ww_x && y_gap > -13) push = -2;
				}
				else
				{
					if(h_x+dir <= ww_x && h_x-dir >= ww_x && y_gap > -13) push = 2;
				}
			}
			if(push != 0)
			{
				e_w_x[index] = -10;
				if(god < 100)
				{
					dec_hp(index);
					if(h_x > 1 && h_x < 23 && (h_mo < 6 || h_mo > 10))
					{
						h_x += push>>1;
					}
					if(dir > 0 && check_map(h_x-1, h_y, 2) < 0)
					{
						h_dir = -1;
						h_idx = 0;
						if(h_mo < 6) h_mo += 7;
						mo_stop = 1;
					}
					else if(dir <= 0 && check_map(h_x, h_y, 2) < 0)
					{
						h_dir = -2;
						h_idx = 0;
						if(h_mo < 6) h_mo += 7;
						mo_stop = 1;
					}

					if(h_dir == 4 || h_dir == 2) h_dir = 0;
					else if(h_dir > 11 && h_dir < 19) h_dir = 10;
				}
			}
		}
    	}

    	/**
    	 * Applies enemy damage by kind: 20 from kind 6, otherwise 15. It draws the hit effect and
    	 * the HUD at once through gg and starts the 6-frame blink; at 0 HP it sets h_dem 99 and
    	 * m_mode 0, which draw_screen then uses as the frame counter of the death pose.
    	 */
    	public void dec_hp(int inx)
    	{
		int k = e_k[inx];
		if(k == 0)
		{
			h_hp -= 15;
		}
		else if(k == 6)
		{
			h_hp -= 20;
		}
		else
		{
			h_hp -= 15;
		}
		gg.drawImage(imgEff,h_x * 7 + START_X,h_y*24 + y_gap + 5,33);
		h_dem = 6;
		draw_stat();
		if(h_hp <= 0)
		{
	  		h_hp = 0;
	  		h_dem = 99;
	  		m_mode = 0;
		}
		MPlay(3);
	}

	/**
	 * Clears the two potion count boxes and redraws both counts.
	 */
	public void draw_pt()
	{
		gg.setColor(0);
		gg.fillRect(16,182,7,6);
		gg.fillRect(40,182,7,6);
		draw_int(gg,pt[0],18,182);
		draw_int(gg,pt[1],42,182);
	}

	/**
	 * Draws each pickup of this screen that is still present (o_k not 0), using imgOB[o_k-1].
	 */
	public void draw_ob(Graphics g)
	{
		for(int i = 0; i < 8; i++)
		{
			if(stage == o_st[i])
			{
				if(o_k[i] != 0)
				{
					g.drawImage(imgOB[o_k[i]-1],o_x[i]*7 ,o_y[i]*24 + 5,33);
				}
			}
		}
	}

	/**
	 * Draws and steps one play frame: tile buffer, pickups, hero, rings, enemies with emotes,
	 * shots, hit bars and death animations, then the hero's weapon. It also advances enemy AI,
	 * shots and the weapon flight, which is why run calls it once per tick through
	 * serviceRepaints.
	 */
	public void draw_screen(Graphics g)
	{
		g.drawImage(imgBuf, 0,0, 20);
		draw_ob(g);
		// Even h_dem values show the hero, so the 6-frame countdown blinks; 99 is odd and falls
		// through to the death pose.
		if(h_dem %2 == 0) g.drawImage(imgHero[h_idx+h_mo], h_x * 7 + START_X,h_y*24 + 5 + y_gap, 33);
		else if(h_dem == 99)
		{
			g.drawImage(imgHero[15], h_x * 7 + START_X,h_y*24 + 5 + y_gap, 33);
			// m_mode counts death frames; at 10 the game-over curtain starts through state -100.
			m_mode++;
   			if(m_mode == 10)
			{
    				h_dir = 100;
    				ani_step = 0;
    				state = -100;
    				del_img(11);
     				MPlay(1);
  				call_vib(1000);
			}
		}

		if(mo_stop == 0)
		{
  			if(h_idx == 0) h_idx = 1;
			else if(h_idx == 1) h_idx = 0;
		}

		// Rings move 4 px per frame and hide at 10, so w_y1 cycles -6, -2, 2, 6, hidden. A potion
		// (107) ends after four frames; special levels 1 and 2 (100) end after eleven and launch
		// the shot through state 33; level 3 (200) ends after 65 frames.
		if(god > 99)
		{
			if(w_y2 != -10) g.drawImage(imgFF, h_x * 7 + START_X,h_y*24 + -w_y2 + y_gap, 33);
			if(w_y1 != -10) g.drawImage(imgFF, h_x * 7 + START_X,h_y*24 + -w_y1 + y_gap, 33);
			w_y2 += 4;
			w_y1 += 4;
			if(w_y2 == 10) w_y2 = -10;
			if(w_y1 == 10) w_y1 = -10;
			god +=1;
   			if(god > 110 && god < 200)
   			{
				god = 0;
   				if(special != 0) state = 33;
   				else imgFF = null;
   			}
   			else if(god > 264)
   			{
				god = 0;
				imgFF = null;
				System.gc();
			}
		}
		
 		// The blink countdown runs only below 10, leaving the death marker 99 alone.
 		if(h_dem != 0 && h_dem < 10) h_dem--;
 		for(int i = 0; i < 10; i++)
 		{
  		  	// Live enemies of this screen on rows under 7 are drawn and stepped; the sprite index
  		  	// is e_k plus facing plus frame.
  		  	if(e_stage[i] == stage && e_k[i] > -1 && e_y[i] < 7)
			{
    		    		if(e_k[i] != 12) g.drawImage(imgEnemy[e_k[i]+e_mo[i]+e_idx[i]], e_x[i]*7 + START_X, e_y[i]*24 + 5 + e_y_gap[i], 33);
    		    		else g.drawImage(imgEnemy[e_k[i]+e_idx[i]], e_x[i]*7 + START_X, e_y[i]*24 + 5 + e_y_gap[i], 33);
				// e_tt counts down the emote display: e_et 4 bobs 4 px without a box, 5 shows only
				// the box, other values draw icon e_et-1 in the box. Emotes on row 1 sit 7 px
				// lower.
				if(e_tt[i] > 0)
				{
					int cor_y = 0;
					if(e_y[i] == 1) cor_y = 7;
					if(e_et[i] != 0)
					{
					  	if(e_et[i] != 4)
					        {
							g.drawImage(imgE_box, e_x[i]*7 + 8 + START_X, e_y[i]*24 - 20 + e_y_gap[i] + cor_y, 33);
							if(e_et[i] != 5) g.drawImage(imgE[e_et[i]-1], e_x[i]*7 + 8 + START_X, e_y[i]*24 - 24 + e_y_gap[i] + cor_y, 33);
						}
						else g.drawImage(imgE[e_et[i]-1], e_x[i]*7 + 6 + START_X, e_y[i]*24 - 20 + e_tt[i]%2 *4 + e_y_gap[i] + cor_y, 33);
					}
					e_tt[i]--;
				}
				else if(e_tt[i] < 0)
				{
					g.drawImage(imgEff,e_x[i] * 7 + START_X,e_y[i]*24 + e_y_gap[i],33);
					e_tt[i] = 0;
				}

				if(e_mo_stop[i] == 0)
				{
	  		    		if(e_idx[i] == 0) e_idx[i] = 1;
					else if(e_idx[i] == 1) e_idx[i] = 0;
				}
				// Projectile timer from ±44: the shot moves 2 units per frame and is tested after
				// each move; at ±32 the enemy resumes chasing, and below ±22 the timer clears.
				if(e_w_dir[i] > 20)
				{
					e_w_dir[i]--;
					if(e_w_x[i] > 0)
					{
 			    			e_w_x[i] -= 2;
						g.drawImage(imgBim,e_w_x[i] * 7 + START_X,e_w_y[i]*24 - 7 ,33);
						check_h(e_w_x[i], e_w_y[i], 2, g, i);
					}
					if(e_w_dir[i] < 22) e_w_dir[i] = 0;
					else if(e_w_dir[i] == 32)
					{
						if(e_dir[i] > -1) e_att[i] = 1;
						e_mo[i] = 2;
						e_mo_stop[i] = 0;
					}
				}
				else if(e_w_dir[i] < -20)
				{
  					e_w_dir[i]++;
  					if(e_w_x[i] < 23 && e_w_x[i] > 0)
 					{
				    		e_w_x[i] += 2;
 						g.drawImage(imgBim,e_w_x[i] * 7 + START_X,e_w_y[i]*24 - 7 ,33);
  		    				check_h(e_w_x[i], e_w_y[i], -2, g, i);
  		    			}
					if(e_w_dir[i] > -22) e_w_dir[i] = 0;
					else if(e_w_dir[i] == -32)
					{
						if(e_dir[i] > -1) e_att[i] = 1;
						e_mo[i] = 0;
						e_mo_stop[i] = 0;
					}
				}
				else if(e_w_dir[i] < 20 && e_w_dir[i] > 0)
				{
					// Swing timer from ±19: contact is tested once at ±18, the swing sprite shows
					// while above ±15, the walk pose returns at ±12, chasing resumes at ±6 and the
					// timer clears below ±3.
					e_w_dir[i]--;
					if(e_w_dir[i] < 3) e_w_dir[i] = 0;
					else if(e_w_dir[i] == 6)
					{
						if(e_dir[i] > -1 && e_att[i] > -1)
						{
							e_att[i] = 1;
						}
					}
					else if(e_w_dir[i] == 12)
					{
						e_mo[i] = 2;
						e_mo_stop[i] = 0;
					}
					else if(e_w_dir[i] > 15 )
					{
				  		if(e_w_dir[i] == 18 ) check_h(e_w_x[i], e_w_y[i], 5, g, i);
					 	g.drawImage(imgE_att[0],e_x[i] * 7 + -15 + START_X,e_y[i]*24 + e_y_gap[i] - 6,33);
					}
				}
				else if(e_w_dir[i] > -20)
				{
					e_w_dir[i]++;
					if(e_w_dir[i] > -3) e_w_dir[i] = 0;
					else if(e_w_dir[i] == -6)
					{
						if(e_dir[i] > -1 && e_att[i] > -1)
						{
							e_att[i] = 1;
						}
					}
					else if(e_w_dir[i] == -12)
					{
						e_mo[i] = 0;
						e_mo_stop[i] = 0;
					}
  					else if(e_w_dir[i] < -15 )
  					{
						if(e_w_dir[i] == -18 )
  					 	{
  					 		check_h(e_w_x[i], e_w_y[i], -5, g, i);
						}
  						g.drawImage(imgE_att[1],e_x[i] * 7 + 15 + START_X,e_y[i]*24 + e_y_gap[i] - 6,33);
  					}
  				}
 				// A knocked-back enemy (e_y_gap set by a hit) slides one more unit away from the
 				// blow; with no floor there it falls, otherwise e_att -6 makes it show its HP bar.
 				if(e_y_gap[i] != 0 && e_dir[i] > -1)
 				{
	 		    		e_y_gap[i] += 3;
  		    			if(e_att[i] == -1)
  		    			{
						if(e_x[i] < 23) e_x[i]++;
					}
					else if(e_x[i] > 1) e_x[i]--;
  		    			if(check_map(e_x[i], e_y[i], 2) < 0)
 					{
 		 				if(e_att[i] == -1) e_dir[i] = -2;
 		 				else e_dir[i] = -1;
 		 				e_att[i] = 0;
 						e_tt[i] = 0;
 		    			}
 		    			else
 		    			{
 		    				e_tt[i] = 2;
 						e_att[i] = -6;
 		    			}
 		    			e_et[i] = 0;
 		    		}

     				// e_ai counts frames; at e_ai_time an enemy that is not chasing looks for the
     				// hero and, failing that, picks a new patrol action.
     				if(e_dir[i] > -1 && e_att[i] > -1)
				{
  		    			e_ai[i]++;
  		    			if(e_ai[i] >= e_ai_time[i] && e_att[i] == 0)
					{
						find_hero(i, 0, 0);
  		    				if(e_att[i] == 0)
  		    				{
						  	nor_ai(i, 0, 0);
  		    					e_ai[i] = 0;
					  	}
				  	}
				}
				if(e_att[i] == 0)
				{
 			    		act_en(i);
					if(e_dir[i] > -1) find_hero(i, 0, 0);
   				}
				else if(e_att[i] > 0)
				{
					if(e_dir[i] > -1) att_hero(i);
				}
				else if(e_att[i] < 0)
  		    		{
   		    			// Hit-bar countdown: from -6 the bar shows on five frames, then e_att
   		    			// becomes 1 and the chase resumes.
   		    			int cor_y = 0;
   		    			if(e_y[i] == 1) cor_y = 6;
   		    			e_att[i]++;
  		    			g.setColor(16776960);
  		    			g.fillRect(e_x[i]*7 - 7 + START_X,e_y[i]*24 - 30 + cor_y, 15, 3);
  		    			g.setColor(16711680);
  		    			g.fillRect(e_x[i]*7 - 7 + START_X,e_y[i]*24 - 30 + cor_y, 15*e_hp[i]/e_max_hp[i], 3);
  		    			g.setColor(0);
  		    			g.drawRect(e_x[i]*7 - 7 + START_X,e_y[i]*24 - 30 + cor_y, 15, 3);
  		    			if(e_att[i] == -1) e_att[i] = 1;
  		    		}
  		    	}
  		    	else if(e_k[i] > -1)	//다른 화면에 있는 몹 이동
  		    	{
				// A chasing enemy on another screen follows the hero: it walks toward the current
				// screen and enters it from the far edge (x 23 or 1), dropping the chase when the
				// hero is on another row.
				if(e_att[i] != 0)
				{
					if(e_y[i] != h_y)
					{
						e_att[i] = 0;
						e_w_dir[i] = 0;
						e_mo[i] = 2;
					}
					if(e_stage[i] > stage)
					{
						e_x[i]--;
						if(e_x[i] < 2)
						{
							e_x[i] = 23;
							e_w_dir[i] = 0;
							e_att[i] = 0;
							e_mo[i] = 2;
							e_stage[i] = stage;
						}
					}
					else
					{
						e_x[i]++;
						if(e_x[i] > 22)
						{
							e_x[i] = 1;
							e_w_dir[i] = 0;
							e_att[i] = 0;
							e_mo[i] = 0;
							e_stage[i] = stage;
						}
					}
				}
			}
			else if(e_k[i] < 0 && e_stage[i] > 0)
			{
				// Death animation from -10: frames -9 and -8 show imgDead[1], -7 and -6 nothing,
				// -5 and -4 imgDead[0]; at -4 the enemy is removed and mp gains 7, up to max_mp.
				e_k[i]++;
				if(e_k[i] < -7) g.drawImage(imgDead[1],e_x[i]*7 + START_X,e_y[i]*24 + 7 + e_y_gap[i], 33);
       				else if(e_k[i] > -6)
       				{
					g.drawImage(imgDead[0],e_x[i]*7+START_X,e_y[i]*24+7+e_y_gap[i], 33);
					if(e_k[i] == -4)
					{
						e_stage[i] = -1;
						mp += 7;
						if(mp > max_mp) mp = max_mp;
						draw_stat();
					}
				}
			}
		}

		int ww = 0;
		// Weapon flight. A thrown weapon moves 2 units per tick outward, testing hits, until w_dir
		// passes w_rng or it hits; w_dir then jumps to ±10 and the weapon flies back until within
		// 2 units of the hero. With w_rng 3 it makes four outward moves, 8 units. A level-1 weapon
		// tests one unit ahead once and ends the attack.
		if(w_dir != 0)
		{
			if(w_dir > 0)	//무기가 오른쪽으로 움직일때
			{
				if(w_rng > 1)
				{
					if(w_dir < 10)
					{
						w_x += 2;
						ww = check_att(w_x, w_y, 1);
						if(w_dir > w_rng || ww > 0)
						{
							w_dir = 10;
							if(h_dir != 8 && h_dir != 6) h_mo = 0;
							mo_stop = 0;
						}
					}
					else
					{
						w_x -= 2;
						// Setting -1 makes the increment below leave w_dir at 0, ending the throw.
						if(w_x <= h_x + 2 )w_dir = -1;
					}
					w_dir++;
				}
				else
				{
 					check_att(w_x+1, w_y, 1);
  					w_dir = 0;
  					mo_stop = 0;
  					h_mo = 0;
  				}
			}
			else		//무기가 왼쪽으로 움직일때
			{
  				if(w_rng > 1)
  				{
					if(w_dir > -10)
					{
						w_x -= 2;
						ww = check_att(w_x,w_y,-1);
						if(-w_dir > w_rng || ww > 0)
						{
							w_dir = -10;
							if(h_dir != 8 && h_dir != 6) h_mo = 2;
							mo_stop = 0;
						}
					}
					else
					{
						w_x += 2;
						if(w_x >= h_x - 2) w_dir = 1;
					}
					w_dir--;
				}
				else
				{
 					check_att(w_x-1, w_y, -1);
					w_dir = 0;
					mo_stop = 0;
					h_mo = 2;
				}
			}
			if(w_rng > 1) g.drawImage(imgDD, w_x * 7 + START_X,h_y*24 + -2 + y_gap, 33);
			else
			{
 				if(h_mo == 0) g.drawImage(imgDDD[0], w_x * 7 + START_X + 4,h_y*24 + -2 + y_gap, 33);
				else if(h_mo == 2) g.drawImage(imgDDD[1], w_x * 7 + START_X - 4,h_y*24 + -2 + y_gap, 33);
			}
		}
	}

	/**
	 * Draws the current screen and, for many screens, also runs their logic, because the run loop
	 * only repaints them; a screen change made here takes effect on the next repaint.
	 */
	public void paint(Graphics g)
	{
		if(screen == 10)
    		{
			if(state == 1)
			{
     				draw_screen(g);
     				// Runs when p_mode is not 2: draws the HUD strip, marks p_mode 2 so keys are
     				// accepted, and after init_game (p_mode 0) also starts the countdown.
     				// Returning from the in-game menu (p_mode 100) only redraws the HUD.
     				if(p_mode != 2)
     				{
     					g.setColor(0);
     					g.fillRect(0,190,176,32);
	  				draw_img("ui", 0,174, 20);
	  				draw_img("m_option",171,btn_y-2,24);
  					g.drawImage(imgPause, 5,btn_y-2, 20);
					draw_pt();
					draw_stat();
	 				if(p_mode == 0) state = 0;
	 				p_mode = 2;
	  				System.gc();
     				}
     				if(msg != null)
     				{
     					gg.setColor(10842880);
     					gg.fillRect(4,142,168,32);
	 				gg.drawImage(imgConCon2,4,142, 20);
     					gg.setColor(16777215);
	 				if(msg == "shop")
     					{
     						gg.drawString("Item Shop : i Key",88,153,17);
     					}
     				}
 			}
     			else if(state == 0)
      			{
 				// Countdown: the go picture is drawn at frames 3 and 7, and play resumes at 11.
 				ani_step++;
     				if(ani_step == 3) draw_img("go",78,69,17);
     				if(ani_step == 7) draw_img("go",98,86,17);
				if(ani_step == 11)
				{
					System.gc();
  					state = 1;
  				}
	 		}
			else if(state == 33)
     			{
     				// Launching a special: the shots start at the hero, and screen 20 runs their
     				// flight.
     				screen = 20;
     				w_x = w_x1 = h_x;
     				w_y = w_y1 = h_y;
     				imgFF = null;
     				load_img(20);
     				ani_step = 0;
			}
 			else if(state == -100)
 			{
     				g.setColor(0);
     				g.fillRect(0,196,176,24);
				// The curtain closes 10 px per frame from top and bottom for five frames, then
				// "game" shows at 5, "over" at 10, and frame 11 returns to the main menu.
				if(ani_step < 5)
				{
       					g.fillRect(0,0,176,ani_step * 10);
       					g.fillRect(0,174-ani_step * 10,176,ani_step * 10);
     				}
     				else if(ani_step == 5) draw_img("game",78,72,3);
     				else if(ani_step == 10) draw_img("over",98,90,3);
     				else if(ani_step == 11)
	 			{
	 				goto_menu();
	 				m_mode = 1;
					return;
				}
				ani_step++;
 			}
 			else if(state == 10)
	 		{
	 			// After an item message, play runs two more frames and then freezes until a key
	 			// press.
	 			ani_step++;
	 			if(ani_step == 2) game_on = false;
			}
		}
    		else if(screen == 20)
    		{
			// Level 1 flies 2 units per frame toward the facing side; level 2 sends two shots
			// apart from the hero.
			if(special == 1)
			{
				if(h_mo == 2)
				{
					w_x -= 2;
					w_dir = -1;
					g.drawImage(imgPil, w_x * 7 + START_X,w_y*24 - 2, 33);
				}
				else
				{
 					w_x += 2;
 					w_dir = 1;
					g.drawImage(imgPil, w_x * 7 + START_X,w_y*24 - 2, 33);
				}
			}
			else if(special == 2)
			{
				w_x -= 2;
				w_x1 += 2;
				w_dir = 0;
  				g.drawImage(imgPil, w_x * 7 - 4 + START_X,w_y*24 - 2, 33);
  				g.drawImage(imgPil, w_x1 * 7 + 4 + START_X,w_y*24 - 2, 33);
			}
			// After 10 frames every enemy of this screen on the shot row and on the hit side
			// (either side for level 2) takes (special-1)*20+31 damage, 31 or 51, and is pushed
			// one unit; then play resumes.
			if(ani_step > 10)
			{
				int hit = 0;
				for(int i = 0; i < 12; i++)
				{
					if(stage== e_stage[i] && e_y[i] == w_y && e_k[i] > -1 && e_k[i] < 12 && special < 3)
					{
						if((w_dir == -1 || w_dir == 0) && h_x >= e_x[i])
						{
							hit = -1;
							MPlay(3);
						}
						else if((w_dir == 1 || w_dir == 0) && h_x <= e_x[i])
						{
							hit = 1;
							MPlay(3);
						}
					}
					if(hit != 0)
					{
						if(hit == 1)
						{
							if(e_x[i] < 23)
							{
								e_x[i] +=  hit;
								e_y_gap[i] = -3;
							}
						}
						else
						{
							if(e_x[i] > 0)
							{
								e_x[i] +=  hit;
								e_y_gap[i] = -3;
							}
						}
						e_att[i] = hit - 2;
						e_tt[i] = -1;
						e_hp[i] -= (special - 1) * 20 + 31;
						if(e_hp[i] < 1) e_k[i] = -10;
						hit = 0;
					}
				}
				w_dir = 0;
				state = 1;
				del_img(20);
				draw_stat();
				screen = 10;
				return;
			}
   		}
		else if(screen == 2)
    		{
   			g.drawImage(imgLogo, 0,0,20);
   			for(int i= 0; i < 9; i++) g.drawImage(imgLogo_b, i*21,183,20);
   			// One animation frame after entering, the loop stops and the menu repaints only on
   			// keys.
   			if(ani_step == 1)
			{
     				game_on = false;
     				ani_step++;
			}
			
			g.setColor(13619151);
   			if(menu_mode == 0)
   			{
   				// Five highlight slots 18 px apart for the full menu, two for the short one;
   				// m_mode picks the lit slot.
   				for(int i = 0; i < 5; i++) g.fillRect(111,i*18+46, 53, 12);
   				g.setColor(16382208);
   				g.fillRect(111,m_mode*18+46, 53, 12);
   	   			g.drawImage(imgOk, 171,btn_y+3,24);
			}
   			else if(menu_mode == 1)
   			{
   				for(int i = 0; i < 2; i++) g.fillRect(111,i*18+46, 53, 12);
   				g.setColor(16382208);
   				g.fillRect(111,m_mode*18+46, 53, 12);
   	   			g.drawImage(imgOk, 171,btn_y+3,24);
   	   			g.drawImage(imgOp, 5,btn_y+3,20);
   			}
   			g.drawImage(imgLL, 93,45,20);
    		}
    		else if(screen == 100)
    		{
			g.setColor(0);
     			g.fillRect(0,199,176,30);
 			draw_mback(g);
			g.drawImage(imgPT, 30,91, 20);
			// Cursor rows are 12 px apart for m_mode 1 to 5.
			g.drawImage(imgCheck, 18,m_mode*12+80, 20);
			if(vol == 0) g.drawImage(imgOff, 101,117, 20);
   			else g.drawImage(imgOn, 82,117, 20);
   			g.drawImage(imgM_ok, 171,btn_y-2, 24);
   		}
		else if(screen == 51)
    		{
      			// Shop: cursor row m_mode (0 buy, 1 info, 2 leave) and item column ani_step 0 to 4
      			// with its price; a message is shown for one paint and then cleared.
      			g.drawImage(imgPT, 88,21,17);
      			g.setColor(0);
      			g.fillRect(0,197,176,25);
			g.setColor(16777215);
			g.drawRect(143,14*m_mode+47,26,12);
			g.fillRect(17*ani_step+45,91,14,14);
			g.drawImage(imgM_ok, 171,btn_y-2,24);
		
			for(int i = 0; i < 5; i++) g.drawImage(imgHero[i], 17*i+52, 98,3);
			
			draw_int(g,item_p[ani_step],58,118);
			draw_int(g,gold,152,118);
			draw_pt();
			g.setColor(16777215);
			if(msg != null)
			{
				if(msg == "aaaa") draw_img("s_txt0",88,135,17);
				else if(msg == "bbbb") draw_img("s_txt1",88,141,17);
				else if(msg == "wel") draw_img("s_txt2",88,141,17);
				else if(msg == "ppp") draw_img("s_txt3",88,141,17);
				else if(msg == "not") draw_img("s_txt4",88,141,17);
				else if(msg == "hfull") draw_img("s_txt5",88,141,17);
				else if(msg == "mfull") draw_img("s_txt6",88,141,17);
				else g.drawString(msg,88,135,17);
				msg = null;
			}
    		}
    		else if(screen == 77)
    		{
			draw_screen(g);								//화면그리기
			// b_step 1000 restores the play HUD once.
			if(b_step == 1000)
			{
				g.drawImage(imgBuf, 0,0,20);
				g.setColor(0);
				g.fillRect(0,199,176,22);
  				draw_img("ui",0,174,20);
				draw_img("b_option",171,btn_y,24);
  				draw_pt();
 				draw_stat();
  	   			System.gc();
				b_step = 1001;
			}
			if(m_mode == 0)
			{
	      		 	g.setColor(0);
		      		g.fillRect(0,200,176,22);
		      		g.drawImage(imgM_ok, 88,btn_y-2, 17);
				g.drawImage(imgSkip, 171,btn_y-2, 24);
			}

			// Piece 1 gives each line's portrait digit; portrait 1 sits on the left with text from
			// x 32, other portraits sit on the right with text from x 5.
			char[] cc = new char[strSN[1].length()];
	      		cc = strSN[1].toCharArray();
	      		int[] img_index = new int[cc.length];
	      		for(int i = 0; i < img_index.length; i++)
	      		{
				img_index[i] = Integer.parseInt(String.valueOf(cc[i]));		//sn초상이미지 정보
	      		}
	      		// Up to two '|' marks split a line into two or three rows of text.
	      		int mm = 1; int mk = strSN[m_mode+2].indexOf("|");
	      		int nn = 0;
	      		if(mk > 0)
	      		{
	      			mm = 2; nn = strSN[m_mode+2].indexOf("|", mk+1);
	      			if(nn > 0) mm = 3;
	      		}
	      		int mk_x = 148;
	      		int mk_y = 5;
	     		g.setColor(10842880);
	 		g.fillRect(0,125,176,49);
	 		g.drawImage(imgConCon,0,125, 20);
	      		if(img_index[m_mode] == 1)
	      		{
	  			mk_x = 0;
	  			mk_y = 32;
	  		}
	  		draw_img("sn"+(img_index[m_mode]-1),mk_x,174,36);
	  		g.setColor(16777215);

			if(mm == 3)
      			{
				g.drawString(strSN[m_mode+2].substring(0, mk),mk_y,134,20);
				g.drawString(strSN[m_mode+2].substring(mk+1, nn),mk_y,147, 20);
				g.drawString(strSN[m_mode+2].substring(nn+1),mk_y,160, 20);
			}
			else if(mm == 2)
			{
				g.drawString(strSN[m_mode+2].substring(0, mk),mk_y,137,20);
				g.drawString(strSN[m_mode+2].substring(mk+1),mk_y,154, 20);
			}
			else if(mm == 1)
			{
				g.drawString(strSN[m_mode+2],mk_y,144, 20);
			}
    		}
		else if(screen == 311)
		{
			// Shows the loading picture for one frame before screen 333 does the blocking loads.
			draw_img("load",88,98,3);
			screen = 333;
		}
    		else if(screen == 444)
    		{
    			// Chapter end: m_mode 100 plays the chapter scene (110) and 200 the ending scene
    			// (115).
    			if(m_mode == 100) screen = 110;
			else if(m_mode == 200) screen = 115;
			ani_step = 0;
			MPlay(1);
    		}
    		else if(screen == -2)
    		{
			draw_mback(g);
			if(b_step != 4) draw_img("help"+b_step, 30,89,20);
			else draw_img("help"+b_step, 21,89,20);
			draw_img("ch1", 4,155,20);
			draw_img("ch", 145,155,20);
    		}
    		else if(screen == -3)
    		{
    			draw_mback(g);
			g.drawImage(imgM_menu, 30,89,20);
			if(vol == 0) g.drawImage(imgOff, 87,101, 20);
    			else g.drawImage(imgOn, 64,101, 20);
			if(vib == 0) g.drawImage(imgOn, 64,129, 20);
			if(vib == -1) g.drawImage(imgOff, 87,129, 20);
			// Each speed step draws one bar, and the setting is turned into game_speed here.
			for(int i = 0; i < h_speed; i++)
			{
				g.setColor(15537243);
				g.fillRect(90+i*5,146,3,6);
				g.setColor(16754374);
				g.fillRect(90+i*5,146,2,5);
			}
			if(h_speed == 1) game_speed = 110;
			else if(h_speed == 2) game_speed = 95;
			else if(h_speed == 3) game_speed = 80;
			else if(h_speed == 4) game_speed = 69;
			else if(h_speed == 5) game_speed = 57;
			g.drawImage(imgCheck, 18,p_mode*29+89, 20);
    		}
    		else if(screen == 200)
    		{
			g.setColor(0);
  			g.fillRect(0,0,176,220);
			g.drawImage(imgBuf, 0,15, 20);
			g.setColor(8304127);		//배경 파란색으로
			g.fillRect(0,0,176,16);
			g.drawImage(imgSkip, 171,btn_y+3,24);
			
     			// Intro script: each ani_step range is one beat. In this scene e_tt holds an
     			// emote's x unit rather than a countdown, and emote 6 rises using h_y as its
     			// offset.
     			if(ani_step == 1)
			{
			}
			else if(ani_step < 5)
			{
				h_x++;
				e_x[0]--;
			}
			else if(ani_step < 13)
			{
     				e_et[0] = 5;
				e_tt[0] = 13;
			}
			else if(ani_step < 21)
			{
     				e_tt[0] = 16;
			}
			else if(ani_step < 29)
			{
     				e_et[0] = 6;
     				e_tt[0] = 13;
			}
			else if(ani_step < 34)
			{
				h_mo = 2;
				h_x--;
			}
			else if(ani_step < 45)
			{
				h_mo = 4;
				h_idx = 0;
				mo_stop = 1;
     				e_et[0] = 4;
				e_tt[0] = 6;
			}
			else if(ani_step < 56)
			{
				e_x[1]--;
     				g.drawImage(imgEnemy[4+e_mo[0]+e_idx[0]], e_x[1]*7 - 3, 93,33);
				g.drawImage(imgEnemy[8+e_mo[0]+e_idx[0]], e_x[1]*7 + 32, 93,33);
			}
			else if(ani_step < 62)
			{
     				g.drawImage(imgEnemy[4+e_mo[0]+e_idx[0]], e_x[1]*7 - 3, 93,33);
				g.drawImage(imgEnemy[8+e_mo[0]+e_idx[0]], e_x[1]*7 + 32, 93,33);
     				e_et[1] = 1;
				e_tt[1] = 16;
			}
			else if(ani_step < 72)
			{
				e_x[1]++;
				e_x[0]++;
     				g.drawImage(imgEnemy[2+e_mo[0]+e_idx[0]], e_x[1]*7 - 3, 93,33);
				g.drawImage(imgEnemy[6+e_mo[0]+e_idx[0]], e_x[1]*7 + 32, 93,33);
				e_et[1] = 1;
				e_tt[1]++;
			}
			else if(ani_step < 77)
			{
				e_x[2]++;
				e_x[0]++;
     				g.drawImage(imgEnemy[13+e_mo[0]+e_idx[0]], e_x[0]*7 - 191,93,33);
			}
			else if(ani_step < 83)
			{
     				h_mo = 0;
     				mo_stop = 0;
     				e_et[0] = 2;
				e_tt[0] = 7;
				g.drawImage(imgEnemy[13+e_mo[0]+e_idx[0]], e_x[0]*7 - 191,93,33);
			}
			else if(ani_step < 90)
			{
     				h_mo = 2;
     				e_et[0] = 3;
				g.drawImage(imgEnemy[13+e_mo[0]+e_idx[0]], e_x[0]*7 - 191,93,33);
			}
			else if(ani_step < 96)
			{
     				e_et[0] = 0;
  				e_et[1] = 1;
				e_tt[1] = 4;
     				g.drawImage(imgEnemy[13+e_mo[0]+e_idx[0]], e_x[0]*7 - 191,93,33);
			}
			else if(ani_step < 118)
			{
     				h_mo = 0;
				h_x++;
				e_x[0]++;
				e_et[1] = 0;
				g.drawImage(imgEnemy[13+e_mo[0]+e_idx[0]], e_x[0]*7 - 191,93,33);
			}
			else
			{
				// Frame 118 ends the scene and starts a new game through screen 333 with m_mode 3.
				del_img(200);
				draw_img("load",88,98,3);
				m_mode = 3;
				screen = 333;
			}

     			if(ani_step < 118)
			{
				for(int i = 0; i < 2; i++)
				{
 					if(e_et[i] != 0)
					{
						if(e_et[i] == 4) g.drawImage(imgE[e_et[i]-1], e_tt[i]*7+10, 68-ani_step%2*2,33);
						else if(e_et[i] == 6)
						{
							g.drawImage(imgE[4], e_tt[i]*7+8, 69+h_y,33);
							h_y--;
						}
						else
						{
  							g.drawImage(imgE_box, e_tt[i]*7+8, 63,33);
  							if(e_et[i] != 5) g.drawImage(imgE[e_et[i]-1], e_tt[i]*7+8, 59,33);
  						}
  					}
				}

				g.drawImage(imgHero[h_idx+h_mo], h_x * 7,93, 33);
    				g.drawImage(imgEnemy[e_idx[0]+e_mo[0]], e_x[0]*7, 93 ,33);
     				if(mo_stop == 0)
				{
		  			if(h_idx == 0) h_idx = 1;
					else h_idx = 0;
				}
				if(e_mo_stop[0] == 0)
				{
		  			if(e_idx[0] == 0) e_idx[0] = 1;
					else e_idx[0] = 0;
				}
			}
			ani_step++;
	    	}
		else if(screen == 115)
		{
			// Ending scene: frame 0 places the figures and builds scene map 301; later frames
			// script the hero, with mo_stop selecting his pose, and a health bar that drops from
			// 100 to 0. Frames after 152 close the curtain, and frame 170 leaves through screen
			// 333.
			if(ani_step == 0)
			{
				load_img(15);						// 이미지로드
				h_x = -2;
     				w_x = 78;
				e_x[0] = -9;
				e_x[1] = -3;
				e_x[2] = 21;
 
				e_y[2] = 45;
				e_x[3] = -25;
				e_x[4] = 12;
 				e_y[4] = 93;
				e_y[5] = 29;
				e_k[0] = 0;
				e_k[1] = 6;
				e_max_hp[4] = e_hp[4] = 100;
				e_idx[0] = 0;
				h_mo = 0;
				y_gap = 0;
				mo_stop = 0;
				stage = 301;
				make_map2();
				make_buf2();
			}
			else if(ani_step < 170)
			{
				g.drawImage(imgBuf, 0,39, 20);
				g.setColor(8304127);		//배경 파란색으로
				g.fillRect(0,0,176,39);
				g.setColor(0);
				g.fillRect(0,198,176,54);
				if(ani_step < 5)
				{
					h_x++;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 10)
				{
					mo_stop = 3;
					h_x++;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 15)
				{
					mo_stop = 4;
					h_x++;
					if(ani_step > 12)
					{
						e_x[4]++;
						e_hp[4] = 90;
					}
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 20)
				{
					mo_stop = 1;
					if(ani_step == 18)
					{
						e_x[4] += 2;
						e_hp[4] = 70;
					}
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 24)
				{
					mo_stop = 2;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 29)
				{
					mo_stop = 1;
					if(ani_step == 27)
					{
						e_x[4] += 2;
						e_hp[4] = 50;
					}
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 33)
				{
					mo_stop = 2;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}

				else if(ani_step < 38)
				{
					mo_stop = 6;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 43)
				{
					mo_stop = 7;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 49)
				{
					mo_stop = 5;
					g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
					for(int i = 0; i < ani_step-42; i++)
					{
						g.drawImage(imgPilll,h_x * 7 + 14*i+18,111, 33);
					}
				}
				else if(ani_step < 55)
				{
					if(ani_step == 49) e_hp[4] = 0;
					mo_stop = 0;
					h_mo = 0;
					if(ani_step%2 ==0)g.drawImage(imgOB[h_idx+4], e_x[4] * 7 + 4, e_y[4]+24, 33);
				}
				else if(ani_step < 61)
				{
					h_mo = 6;
					y_gap -= 9;
					mo_stop = 8;
				}
				else if(ani_step == 61)
				{
					y_gap = -48;
					h_mo = 0;
					mo_stop = 0;
				}
				else if(ani_step < 66)
				{
					h_x++;
				}
				else if(ani_step < 103)
				{
					e_x[3]++;
				}
				else if(ani_step > 110 && ani_step < 121)
				{
					h_mo = 2;
					e_y[5] = 29;
				}
				else if(ani_step == 121)
				{
					h_mo = 0;
				}
				else if(ani_step > 152)
				{
  					g.fillRect(0,0,176,(ani_step-152) * 10);
    					g.fillRect(0,198-(ani_step-152) * 11,176,(ani_step-152) * 11);
    				}

    				g.drawImage(imgOB[h_idx], e_x[2]*7, e_y[2]+24, 33);
    				g.drawImage(imgOB[h_idx+2], e_x[3]*7, 69, 33);
				g.drawImage(imgHero[e_idx[0]+h_mo], h_x * 7,93+y_gap+24, 33);

				if(mo_stop == 0)
				{
		  			if(e_idx[0] == 0) e_idx[0] = 1;
					else e_idx[0] = 0;
				}
				else if(mo_stop == 1)
				{
					w_x += 7;
					g.drawImage(imgDD, w_x,111, 33);
					h_mo = 4;
				}
				else if(mo_stop == 2)
				{
					w_x -= 7;
					g.drawImage(imgDD, w_x,111, 33);
					h_mo = 0;
					if(e_idx[0] == 0) e_idx[0] = 1;
					else e_idx[0] = 0;
				}
				else if(mo_stop == 3)
				{
					y_gap -= 5;
					h_mo = 6;
				}
				else if(mo_stop == 4)
				{
					y_gap += 5;
					h_mo = 14;
				}
				else if(mo_stop == 5)
				{
 					h_mo = 4;
				}
				else if(mo_stop == 6)
				{
					g.drawImage(imgRing,h_x * 7,94+y_gap+24+(33-ani_step)*3,33);
					g.drawImage(imgRing,h_x * 7,94+y_gap+20+(33-ani_step)*3,33);
				}
				else if(mo_stop == 7)
				{
					g.drawImage(imgRing,h_x * 7,94+y_gap+24+(38-ani_step)*3, 33);
					g.drawImage(imgRing,h_x * 7,94+y_gap+20+(38-ani_step)*3,33);
				}
				if(h_idx == 0) h_idx = 1;
				else h_idx = 0;
				if(m_mode > 199 && ani_step > 67 && ani_step < 108)
				{
					m_mode = 201;
					g.drawImage(imgOB[6], 130,e_y[5]+14, 33);
					e_y[5]--;
					if(ani_step == 81 || ani_step == 95) e_y[5] = 29;
				}
				else if(ani_step > 107 && ani_step < 113)
				{
					g.drawImage(imgE_box, 88, 27,20);
				}
				else if(ani_step > 112 && ani_step < 118)
				{
					g.drawImage(imgE_box, 114, 27, 20);
				}
				else if(ani_step > 117 && ani_step < 129)
				{
					g.drawImage(imgE_box, 149, 27, 20);
				}
				else if(ani_step > 131)
				{
					g.drawImage(imgOB[6], 130,e_y[5]+14, 33);
					e_y[5]--;
					if(ani_step == 146) e_y[5] = 29;
				}
     				if(ani_step > 12 && ani_step < 55)
    				{
    					g.setColor(16776960);
    					g.fillRect(e_x[4] * 7 - 9 + START_X,71, 19, 4);
    					g.setColor(16711680);
    					g.fillRect(e_x[4] * 7 - 9 + START_X,71, 19*e_hp[4]/e_max_hp[4], 4);
    					g.setColor(0);
    					g.drawRect(e_x[4] * 7 - 9 + START_X,71, 19, 4);
    				}
			}
			else
			{
				del_img(15);
				draw_img("load",88,98,3);
				screen = 333;
			}

			ani_step++;
		}
    		else if(screen == 110)
    		{
    			// Chapter scene: loads enemies, scene figures and tiles, builds scene map 201 and
    			// walks everyone right; afterwards the play buffer is recreated at 176x174 and
    			// screen 333 starts the chapter.
    			if(ani_step == 0)
    			{
    				load_img(13);
				load_img(15);
				load_img(12);
				h_x = -22;
				e_x[0] = -9;
				e_x[1] = -3;
				e_x[2] = -6;
 				e_y[2] = 93;
				e_x[3] = -25;
				e_x[4] = 21;
 				e_y[4] = 44;
				e_k[0] = 0;
				e_k[1] = 6;
				e_idx[0] = 0;
				h_mo = 0;
				y_gap = 0;
				mo_stop = 0;
				stage = 201;
				make_map2();
				make_buf2();
    			}
			else if(ani_step < 59)
			{
				g.drawImage(imgBuf, 0,39, 20);
				g.setColor(8304127);		//배경 파란색으로
				g.fillRect(0,0,176,39);
				g.setColor(0);
				g.fillRect(0,198,176,54);
				if(ani_step < 37)
				{
					for(int i = 0; i < 4; i ++) e_x[i]++;
					h_x++;
				}
				else if(ani_step < 43)
				{
					g.drawImage(imgE_box, h_x*7 + 8, 87,33);
					g.drawImage(imgE[0], h_x*7 + 8, 83,33);
					e_x[4]++;
				}
				else if(ani_step < 60)
				{
					e_x[3]++;
					h_x++;
				}
				for(int i = 0; i < 2; i++) g.drawImage(imgEnemy[e_k[i]+h_idx], e_x[i]*7, 117,33);
				g.drawImage(imgOB[h_idx], e_x[2]*7, e_y[2]+24, 33);
				g.drawImage(imgOB[h_idx+2], e_x[3]*7, 117, 33);
				if(m_mode%2 == 0) g.drawImage(imgOB[h_idx+4], e_x[4]*7+4, e_y[4]+24, 33);
				g.drawImage(imgHero[e_idx[0]+h_mo], h_x * 7,93+y_gap+24, 33);
				if(h_idx == 0) h_idx = 1;
				else h_idx = 0;
				if(mo_stop == 0)
				{
		  			if(e_idx[0] == 0) e_idx[0] = 1;
					else e_idx[0] = 0;
				}
				else
				{
					w_x += 9;
					g.drawImage(imgDD, w_x,97, 33);
				}
				if(m_mode > 199 && ani_step > 30)
				{
					m_mode = 201;
					g.drawImage(imgOB[6], 121,e_y[5]+16, 33);
					e_y[5]--;
					if(ani_step == 39 || ani_step == 49) e_y[5] = 29;
					
				}
			}
			else
			{
				imgBuf = null;
				System.gc();
				try
				{
					imgBuf = Image.createImage(176,174);
					buf_g = imgBuf.getGraphics();
				}
				catch(Exception e){}
				del_img(15);
				draw_img("load",88,98,3);
				screen = 333;
			}
			ani_step++;
		}
		else if(screen == 333)	//로딩 후 다음 화면 준비
		{
			// Dispatch on m_mode after loading: 0 sets up the intro scene on map 1000, 1 to 199
			// start play through init_game, 201 unloads the play images and loads the menu, 202
			// opens it.
			if(m_mode == 0)
			{
				del_img(2);
				del_img(12);
				stage = 1000;
				chap = 0;
				make_map2();
				load_img(12);
				make_buf2();
				load_img(200);
				h_x = 8;
				h_y = 0;
				h_mo = 0;
				h_idx = 0;
				mo_stop = 0;
				e_x[0] = 20;
				e_x[1] = 25;
				e_x[2] = 21;
				e_idx[0] = 0;
				e_mo[0] = 0;
				e_mo_stop[0] = 0;
				e_et[0] = 0;
				e_et[1] = 0;
				e_tt[0] = 0;
				e_tt[1] = 0;
				screen = 200;
				ani_step = 0;
				game_on = true;
			}
			else if(m_mode < 200) init_game();
			else if(m_mode > 199)
			{
				if(m_mode == 201)
				{
					imgBuf = null;
					del_img(9);
					del_img(10);
					del_img(11);
					del_img(12);
					del_img(13);
					del_img(100);
					del_img(20);
					menu_mode = 0;
					load_img(1);
					load_img(2);
					m_mode = 202;
				}
				else if(m_mode == 202)
				{
					ani_step = 0;
					screen = 2;
					m_mode = 0;
					game_on = true;
				}
			}
		}
    		else if(screen == 123)
    		{
   			g.drawImage(imgLogo, 0,0,20);
   			for(int i= 0; i < 9; i++) g.drawImage(imgLogo_b, i*21,183,20);
			if(ani_step > 6)
			{
 				g.drawImage(imgWel, 88,33,3);
	   			g.drawImage(imgPlay, 5,btn_y+3,20);
	   			g.drawImage(imgOp, 171,btn_y+3,24);
   			}
   			ani_step++;
		}
		else if(screen == 0)
		{
			// The first frame keeps g in gg, which HUD and message drawing use from then on.
			if(ani_step == 0)
			{
				g.setColor(16777215);
				g.fillRect(0,0,176,220);
    				g.setColor(0);
    				g.fillRect(0,110,176,111);
    				try{
    					g.drawImage(Image.createImage("/logoTxt0.png"), 88,162,3);
					g.drawImage(Image.createImage("/logoTxt1.png"), 88,55,3);
				}catch(Exception e){}
				this.gg = g;
    			}
			// After 15 frames screen 1 follows with sound 0.
			if(ani_step > 14)
    			{
    				screen = 1;
    				MPlay(0);
    			}
    			ani_step++;
		}
		else if(screen == 1)
		{
			g.drawImage(imgLogo, 0,0,20);
     			for(int i= 0; i < 9; i++) g.drawImage(imgLogo_b, i*21,183,20);

			g.drawImage(imgAw, 0,201,20);
			// m_mode flips every frame to animate the parade; after frame 7, h_dir 1 makes the
			// prompt blink and keys start to count.
			if(m_mode == 1) m_mode = 0;
			else m_mode = 1;
			for(int i = 0; i < 5; i++) g.drawImage(imgHero[i*2+m_mode], ani_step*5+i*22-80,188,33);
			if(ani_step > 7) h_dir = 1;
			if(ani_step > 3) g.drawImage(imgE[0],20,15, 20);
			if(ani_step > 6) g.drawImage(imgE[1],68,38, 20);

			if(ani_step > 60) ani_step = 0;
    			if(h_dir == 1 && (ani_step)%2 == 0) g.drawImage(imgPT, 88,186,17);
		}
	}

  	/**
  	 * Endless loop that drives timed screens while game_on is true. In play it sleeps game_speed,
  	 * advances the hero by h_dir, checks the dialogue trigger and attack cooldown, then repaints
  	 * and waits for paint so enemies move in the same tick. Other animated screens get their own
  	 * sleep before repainting; with game_on false the loop sleeps 100 ms.
  	 */
  	public void run()
  	{
		while(true)
		{
			if(game_on)
			{
		   		if(screen == 10)
		   		{
					try{Thread.sleep(game_speed);}catch(Exception e){}
		  			if(h_dir == 4)
		  			{
		  				// Walking right: past x 22 the next screen loads; otherwise, with no floor
		  				// under the hero, a right fall starts with the falling pose (h_mo+7); then
		  				// items are collected and the hero steps.
		  				if(h_x >22) change_map(3);
		  				else
		  				{
  				  			if(check_map(h_x,h_y,2) < 0)
		  					{
		  					  	h_dir = -2;
  	 							h_idx = 0;
		  					  	h_mo += 7;
		  	  					mo_stop = 1;
		  	  				}
		  	  				else h_mo = 0;
		  					check_item(h_x,h_y,0);
  		  					h_x++;
  		  				}
		  			}
		  			else if(h_dir == 2)
		  			{
		  				if(h_x < 2) change_map(2);
		  				else
		  				{
		  					if(check_map(h_x-2,h_y,2) < 0)
		  					{
   		  						h_dir = -1;
   		  						h_idx = 0;
		  						h_mo += 7;
		  	  					mo_stop = 1;
		  	  				}
		  					else h_mo = 2;
		  					check_item(h_x,h_y,0);
		  		  			h_x--;
		  		  		}
		  			}
		  			else if(h_dir == 6)
		  			{
		  				// Climbing up steps y_gap by -6, and at -42 the hero moves up 2 rows.
		  				// Leaving the top (row -1) enters the floor above as screen+3 on row 7,
		  				// saving progress and reloading enemies and objects; after the seventh
		  				// floor the chapter ends instead.
		  				if(sadari == 1 || auto_move == 1)
		  				{
		  					if(y_gap == -42)
		  					{
		  						y_gap = 0;
		  						h_y -=2;
		  						if(h_y == 5) auto_move = 0;
		  						if(h_y == -1)
		  						{
	 		  						stage += 3;
	 		  						h_y = 7;
	 		  						if((stage-1)/3 == 7)
	 		  						{
	 		  							del_img(9);
	 		  							del_img(13);
	 		  							h_y = 100;
	 		  							// Chapters 0 and 1 go on to the next chapter's scene;
	 		  							// chapter 2 goes to the ending.
	 		  							if(chap != 2)
	 		  							{
	 		  								del_img(12);
	 		  								m_mode = 100;
	 		  								chap++;
	 		  							}
	 		  							else m_mode = 200;
	 			  						draw_img("load",88,98,3);
				  						screen = 444;
	 		  						}
	 		  						else
	 		  						{
	 		  							change_map(0);
	 		  							addStage("a",0);
	 		  							addStage("b",1);
	 		  							addStage("c",2);
   		  								init_en();
			  							init_ob();
		  							}
		  						}
		  						else h_mo = 0;

								if(h_y != 100)
								{
		  							// The ladder pose stays only while the tile above is still 52.
		  							if(check_map(h_x, h_y-1, 1) == 52) h_mo = 10;
			  						else
			  						{
			  							h_dir = 0;
  		  								ing_ss = false;
  		  							}
		  						}
		  					}
		  					else
		  					{
		  						// Reaching row 1 turns on auto_move, so the climb carries into the
		  						// next floor without a held key.
		  						if(h_y == 1) auto_move = 1;
		  						y_gap -= 6;
		  						ing_ss = true;
		  					}
		  				}
		  			}
		  			else if(h_dir == 8)
		  			{
		  				if(sadari == 2)
		  				{
		  					 // Climbing down mirrors climbing up, moving 2 rows when y_gap reaches
		  					 // 42.
		  					 if(y_gap == 42)
		  					 {
		  					 	y_gap = 0;
		  					 	h_y +=2;
								h_mo = 0;
								if(check_map(h_x, h_y + 1, 1) == 52) h_mo = 10;
					  			else
					  			{
		  		  					h_dir = 0;
  		  							ing_ss = false;
  		  						}
  		  					}
		  					else
		  					{
		  						y_gap += 6;
		  						ing_ss = true;
		  					}
		  				}
		  				
		  			}
		  			else if(h_dir > 9 && h_dir < 20)
		  			{
		  				// Jump rise: y_gap goes 0, -7, -14, -21; at -21 h_dir gains 10 for the
		  				// fall and h_mo advances one pose. h_dir 14 and 12 also move sideways each
		  				// tick.
		  				if(h_dir == 14)
		  				{
		  					if(h_x < 23) h_x++;
		  					else change_map(3);
		  				}
		  				else if(h_dir == 12)
		  				{
		  					if(h_x > 1) h_x--;
		  					else change_map(2);
		  				}
		  				if(y_gap == -21)
		  				{
		  					h_dir += 10;
		  					y_gap += 7;
			  				if(h_mo < 13) h_mo++;
		  				}
		  				else y_gap -= 7;

		  			}
		  			else if(h_dir > 19 && h_dir < 30)
		  			{
		  				// Jump fall: y_gap returns to 0 in 7 px steps. With floor under the hero
		  				// he lands, pose 7 becoming 0, 9 becoming 2, 13 becoming 2 and 14 becoming
		  				// 0, and keeps walking if tmp_move was set; with no floor a sideways jump
		  				// turns into a fall.
		  				if(y_gap == 0)
		  				{
		  					if(check_map(h_x-1, h_y, 2) > 0)
		  					{
		  						if(tmp_move == 0)
		  						{
		  							h_dir = 0;
		  							if(h_mo < 13) h_mo -= 7;
		  							else if(h_mo == 13) h_mo -= 11;
		  							else h_mo -= 14;
		  							if(h_mo < 0) h_mo = 0;
		  							mo_stop = 0;
		  						}
		  						else if(tmp_move == 1)
		  						{
		  							h_dir = 4;
		  							h_mo = 0;
 		  							mo_stop = 0;
 		  						}
 		  						else if(tmp_move == -1)
		  						{
		  							h_dir = 2;
		  							h_mo = 2;
 									mo_stop = 0;
		  						}
		  						
		  					}
		  					else
		  					{
		  						if(h_dir == 24)
		  						{
		  							if(h_x < 23) h_x++;
		  							h_dir = -2;
		  							if(h_mo == 14) h_mo = 7;
		  						}
		  						else if(h_dir == 22)
		  						{
		  							if(h_x > 1) h_x--;
		  							h_dir = -1;
		  							if(h_mo == 13) h_mo = 9;
		  						}
		  						y_gap += 12;
		  					}
		  				}
		  				else
		  				{
		  					y_gap += 7;

		  					if(h_dir == 24)
		  					{
		  						if(h_x < 23) h_x++;
		  						else change_map(3);
		  					}
		  					else if(h_dir == 22)
		  					{
		  						if(h_x > 1) h_x--;
		  						else change_map(2);
		  					}

		  					//충돌 체크
		  					if(y_gap == -7 && h_mo > 12)
		  					{
		  						// A jump attack tests one unit ahead at y_gap -7 and bounces the
		  						// hero back one unit on a hit.
		  						if(h_mo == 14)
		  						{
		  	  	  					if(check_att(h_x+1, h_y, 1) == 1) h_x--;
	  	  	  					}
	  	  	  					else
	  	  	  					{
		  	  	  					if(check_att(h_x-1, h_y, -1) == 1) h_x++;
		  	  	  				}
		  					}
		  				}
		  			}
		  			//떨어지기
		  			else if(h_dir < 0)
		  			{
		  				// Falling: y_gap goes 0, 12, 24, then the hero drops 2 rows; the floor is
		  				// tested at an x that depends on the pose, and finding floor ends the fall
		  				// facing the way he moved. A -7 left by a jump snaps to 0. Reaching row 7
		  				// starts game over.
		  				if(h_y < 7)
		  				{
		  					if(y_gap == 24)
		  					{
		  						y_gap = 0;
			  					h_y += 2;
			  					int xx = 0;
			  					if(h_mo == 9) xx = h_x -2 ;
			  					else if(h_mo == 7) xx = h_x;
			  					else xx = h_x -1;
								if(check_map(xx, h_y, 2) > 0)
								{
		  							h_mo -= 7;
		  							if(h_dir == -2) h_mo = 0;
		  							else if(h_dir == -1) h_mo = 2;
		  							mo_stop = 0;
		  						}
			  				}
		  					else if(y_gap != -7) y_gap += 12;
		  					else y_gap = 0;
		  					if(h_dir == -1)
		  					{
	   		  					if(h_x > 1) h_x--;
		  						else change_map(2);
		  					}
		  					else if(h_dir == -2)
		  					{
		  						if(h_x < 23) h_x++;
		  						else change_map(3);
		  					}
		  					if(mo_stop == 0) h_dir = 0;
		  				}
		  				else
		  				{
		  					h_dir = 100;
    							ani_step = 0;
    							state = -100;
    							del_img(11);
     							MPlay(1);
  							call_vib(1000);
		  				}
		  			}

					// The dialogue trigger fires within 2 units of its x on its screen and row,
					// freezing play on screen 77.
					if(sn_m[3] > 0)
					{
						if(sn_m[0] == stage && sn_m[2] == h_y && h_x > sn_m[1]-3 && h_x < sn_m[1]+3)
						{
							tmp_move = 0;
							game_on = false;
							m_mode = 0;
		 	  				load_sn(stage);
	    		 	  			screen = 77;
						}
					}
		    			if(att_d != 0)
		    			{
		    				att_d++;
		    				if(att_d == 4) att_d = 0;
					}

					repaint();
					serviceRepaints();
				}
				else if(screen == 20 || screen == 50)
				{
					// The special attack (screen 20) ticks every 6 ms; screen 50 is a one-step
					// switch into the shop with its images.
					try{Thread.sleep(6);}catch(Exception e){}
					ani_step++;
					if(screen == 50)
					{
						game_on = false;
						m_mode = 0;
						ani_step = 0;
						del_img(11);
			     			load_img(50);
			     			screen = 51;
			     			msg = "wel";
					}
					repaint();
					serviceRepaints();
				}
				else if(screen == 1 || screen == 2)
				{
					// While ani_step is not negative, screen 1 ticks every 80 ms and screen 2
					// every 20 ms.
					if(ani_step > -1)
		    			{
 		    				try{Thread.sleep(screen == 1 ? 80 : 20 ); }catch(Exception e){}
		    				ani_step++;
						repaint();
						serviceRepaints();
					}
				}
				else if(screen == 200 || screen == 333 || screen == 110 || screen == 115 || screen == 311 || screen == 444)
				{ //메뉴 전환 시간
					// Scenes tick every 55 ms and loading steps every 20 ms.
					int xx = 20;
					if(screen == 200 || screen == 110 || screen == 115) xx = 55; //애니
	    				try{Thread.sleep(xx); }catch(Exception e){}
	    				repaint();
					serviceRepaints();
				}

				else if(screen == 123 || screen == 0)
				{
					//메뉴 전환 시간
					try{Thread.sleep(30); }catch(Exception e){}
	    				repaint();
					serviceRepaints();
				}
				else continue;
			}
			else
			{
	    			try{Thread.sleep(100); }catch(Exception e){}
			}
		}
	}

	/**
	 * Moves to the neighbouring screen of the same floor (num 2 left, 3 right), placing the hero
	 * at the far edge, 23 or 1; the first and last screens of a floor (stage%3 of 1 and 0) refuse.
	 * Any other num rebuilds the current screen's map and tiles, as after a floor change. It also
	 * cancels a thrown weapon.
	 */
	public void change_map(int num)
	{
 		w_dir = 0;
  		if(num == 2)
  		{
   			if(stage%3 == 1) return;
   			stage--;
   			h_x = 23;
  		}
  		else if(num == 3)
  		{
   			if(stage%3 == 0) return;
   			stage++;
   			h_x = 1;
  		}
  		game_on = false;
  		make_map(8,8);
  		make_buf(8,8);
  		game_on = true;
	}

	public int check_map(int xx, int yy, int an_re)	//맵 타일 확인
	{
		// The column is xx/3 because a tile spans three x units; integer division sends -1 to
		// column 0. Mode 2 turns codes above 52 into -1, which callers read as no floor; other
		// modes return the raw code.
		int zz = map[yy][xx/3];
		if(an_re == 2 && zz > 52) return -1;
		return map[yy][xx/3];
	}

	/**
	 * Collects the pickup at exactly this x unit and row on the current screen. Gold adds 5. A
	 * chest opens, freezes play through state 10 and shows its reward: two chests give fixed
	 * weapons (screen 4 of chapter 0, screen 8 row 1 of chapter 1), others give a potion half the
	 * time (mana one time in three, else health, capped at 9) and 19 to 27 gold otherwise. Gold is
	 * capped at 999.
	 */
	public void check_item(int xx, int yy, int an_re)
	{
/*
 1. 골드
 2. 열쇠상자
*/
   		for(int i = 0; i < 8; i++)
   		{
   			if(o_k[i] != 0 && stage == o_st[i] && yy == o_y[i] && xx == o_x[i])
   			{
   				if(o_k[i] == 1)
   				{
   					o_k[i] = 0;
   					gold += 5;
   					MPlay(4);
   				}
   				else if(o_k[i] == 2)
   				{
	   				h_dir = 0;
   					// Kind 3 stays drawn as an opened chest and matches neither branch again.
   					o_k[i] = 3;	//열린 상자로 변화
   					state = 10;
   					ani_step = 0;
   					gg.setColor(10842880);
 					gg.fillRect(4,142,168,32);
	 				gg.drawImage(imgConCon2,4,142, 20);
     					gg.setColor(16777215);
     					if(stage == 4 && chap == 0)
     					{
     						draw_img("item0", 97,163, 6);
						gg.drawString("Get item",33,153,20);
						w_rng = 2;
						w_dem = 10;
						load_img(100);
						MPlay(4);
						return;
					}
     					else if(stage == 8 && chap == 1 && h_y == 1)
     					{
     						draw_img("item1", 97,163, 6);
						gg.drawString("Get item",33,153,20);
						if(w_rng < 3)
						{
							w_rng = 3;
							w_dem = 15;
							load_img(100);
						}
						MPlay(4);
						return;
					}
					
   					if(get_rnd(2) == 0)
  	 				{
						if(get_rnd(3) == 0)
						{
      							draw_img("item4", 97,162, 6);
   							if(pt[1] < 9) pt[1]++;
      						}
   						else
						{
  							draw_img("item3", 97,162, 6);
   							if(pt[0] < 9) pt[0]++;
   						}
						gg.drawString("Get item",33,153,20);
						draw_pt();
   					}
					else
					{
						int count = 23 + get_rnd(5);
						gold += count;
  						gg.drawString(count+"  GOLD",47,153,20);
  					}
					MPlay(4);
    				}
    				if(gold > 999) gold = 999;
    				
   			}
   		}
     	}

     	/**
     	 * Returns nextInt() % num, which keeps the sign of nextInt, so the result lies from
     	 * -(num-1) to num-1 and is 0 about one time in num.
     	 */
     	public int get_rnd(int num)
     	{
     		return rnd.nextInt()%num;
     	}

     	/**
     	 * Same as get_rnd, folded to 0..num-1 by dropping the sign.
     	 */
     	public int get_rnd2(int num)
     	{
     		int aa = rnd.nextInt()%num;
     		if(aa < 0) aa = -aa;
     		return aa;
     	}

     	/**
     	 * Frees the play buffer and play image groups, loads the menu pictures and shows the
     	 * five-row main menu with its loop running.
     	 */
     	public void goto_menu()
     	{
     		imgBuf = null;
		del_img(9);		//objects
		del_img(10);		//effects
		del_img(11);		//hero
		del_img(12);		//tiles
		del_img(13);		//enemies
		del_img(100);
		del_img(20);
		menu_mode = 0;
		load_img(1);
		load_img(2);
		ani_step = 0;
		screen = 2;
		m_mode = 0;
		game_on = true;
     	}

	/**
	 * During play, releasing any key stops walking, ends a held ladder climb and forgets a
	 * direction pressed mid-jump.
	 */
	public void keyReleased(int keyCode)
  	{
		if(screen == 10)
		{
			key_pp = false;
			if(h_dir == 2 || h_dir == 4) h_dir = 0;
			sadari = 0;
			tmp_move = 0;
		}
	}

     	/**
     	 * Dispatches by screen. Play keys act only in state 1 with the HUD drawn and the hero
     	 * alive: up enters tiles 56 to 58, climbs or jumps; 1 and 3 jump sideways; down descends
     	 * or steps out; left and right walk; fire attacks or opens the shop; 0 spends the gauge; 7
     	 * and 9 use potions; soft keys pause or open the menu. Codes 48 to 57 are the standard
     	 * MIDP number keys.
     	 */
     	public void keyPressed(int keyCode)
  	{
		if(screen == 10)
		{
			if(state == 1 && h_dem != 99 && p_mode == 2)
			{
				if((keyCode == -1 || keyCode == 50) && (h_mo < 3 || h_mo == 10))	//위
  				{
  					int aa = check_map(h_x,h_y-1,1);
  					// Tile 56 is entered from the first two thirds of its column and 57 or 58 from
  					// the last third; the hero snaps to the tile's x, and after snapping a code 58
  					// one unit left on the row above makes it the shop.
  					if((aa == 56 && (h_x % 3 == 0 || h_x % 3 == 1))
  					|| (aa > 56 && aa < 59 && h_x % 3 == 2))
  					{
  						mo_stop = 1;
  						tmp_mo = h_mo;
  						h_idx = 0;
  						y_gap = -12;
 						h_dir = 0;
  						h_mo = 12;
  						if(aa > 56) h_x++;
  						else if(h_x % 3 == 1) h_x--;
  						if(check_map(h_x-1,h_y-1,1) == 58) msg = "shop";
  					}
  					else if(aa == 52 && h_x % 3 != 0 && h_dir != 8)		//올라가는 사다리
  					{
  						// A ladder (52) is climbed from the last two thirds of its column.
  						mo_stop = 0;
  						h_dir = 6;
  						h_mo = 10;
  						sadari = 1;
  					}
  					else if(h_dir != 8)	//제자리점프
  					{
  						// Otherwise the hero jumps in place or from a walk: h_dir 0, 2 or 4
  						// becomes 10, 12 or 14 and the pose moves up by 6.
  						h_idx = 0;
  						mo_stop = 1;
  						h_mo += 6;
  						h_dir += 10;
  					}
					else if(h_dir == 8)	//아래 사다리->위로
  					{
  						// Reversing a downward climb counts from the row below, so y_gap becomes
  						// y_gap-48 (18 becomes -30), leaving the drawn position h_y*24+y_gap
  						// unchanged.
  						mo_stop = 0;
  						h_dir = 6;
  						h_mo = 10;
  						sadari = 1;
  		
  						h_y += 2;
  						if(y_gap == 0)
  						{
		  					h_y -= 2;
		  					if(!ing_ss)
				  			{
				  				h_mo = 0;
					  			h_dir = 0;
					  		}
  						}
  						else if(y_gap == 6) y_gap = -42;
  						else if(y_gap == 12) y_gap = -36;
  						else if(y_gap == 18) y_gap = -30;
  						else if(y_gap == 24) y_gap = -24;
  						else if(y_gap == 30) y_gap = -18;
  						else if(y_gap == 36) y_gap = -12;
  						else if(y_gap == 42) y_gap = -6;
  					}
  				}
				else if((keyCode == 49) && h_mo < 3)	//왼쪽 점프
  				{
  					h_idx = 0;
  					mo_stop = 1;
   					h_mo = 8;      					
   					h_dir = 12;
   				}
				else if((keyCode == 51) && h_mo < 3)	//오른쪽 점프
  				{
  					h_idx = 0;
  					mo_stop = 1;
   					h_mo = 6;
   					h_dir = 14;
   				}
				else if(keyCode == -2 || keyCode == 56)		//아래방향은 사다리 내려오기만
  				{
  					if(h_dir > -1 && h_dir < 30 && h_dir != 10 && h_dir != 20)
 		  			{
						// Descending starts on a code 52 in the hero's own row, away from the
						// first third of its column and not on row 5.
						if(check_map(h_x,h_y,8) == 52 && h_x % 3 != 0 && h_y != 5 && h_dir != 6)//내려가는 사다리
			  			{
			  				if(h_dir != 6)
			  				{
			  					h_dir = 8;
		  						h_mo = 10;
		  						sadari = 2;
		  					}
						}
						else if(h_mo == 12)
  						{
  							h_mo = tmp_mo;
  							mo_stop = 0;
  							msg = null;
  							y_gap = 0;
  						}
  						else if(h_dir == 6 && auto_move == 0)	//위로 올라가는 사다리-> 아래로
  						{
  							// Reversing an upward climb mirrors the up key: the row 2 above with
  							// y_gap+48, so -42 becomes 6.
  							h_dir = 8;
		  					h_mo = 10;
		  					sadari = 2;
		  	
		  					h_y -= 2;
		  					if(y_gap == 0)
		  					{
		  						h_y += 2;
		  						if(!ing_ss)
				  				{
				  					h_mo = 0;
					  				h_dir = 0;
				  				}
		  					}
		  					else if(y_gap == -6) y_gap = 42;
		  					else if(y_gap == -12) y_gap = 36;
		  					else if(y_gap == -18) y_gap = 30;
		  					else if(y_gap == -24) y_gap = 24;
		  					else if(y_gap == -30) y_gap = 18;
		  					else if(y_gap == -36) y_gap = 12;
		  					else if(y_gap == -42) y_gap = 6;
		  				}
		  				else if(h_dir < 5) h_dir = 0;
		  			}
  					else if(h_dir > 30)
  					{
  						h_dir = 8;
  						mo_stop = 0;
	  					y_gap = -y_gap; 
  					}
  				}
  				else if(!key_pp && (keyCode == -3 || keyCode == 52))	//왼쪽방향
  				{
  					// On the ground left walks; mid-jump it only sets tmp_move for the landing.
  					if(h_mo < 6)
  					{
  						h_dir = 2;
  						h_mo = 2;
  					}
  					else if(h_mo == 8 || h_mo == 9 ||
  						h_mo == 6 || h_mo == 7)	//점프왼
  					{
  						tmp_move = -1;
  					}
  				}
  				else if(!key_pp && (keyCode == -4 || keyCode == 54))	//오른쪽방향
		  		{
					if(h_mo < 6)
					{
		  				h_dir = 4;
		  				h_mo = 0;
	  				}	
	  				else if(h_mo == 6 || h_mo == 7 ||
  						h_mo == 8 || h_mo == 9)	//점프오
  					{
  						tmp_move = 1;
  					}
  				}
				else if(keyCode == -5 || keyCode == 53)
				{
					// Fire is ignored on ladders and during the melee cooldown; attacks need god
					// at 0 or above 200, so potions and special levels 1 and 2 block them.
					if(h_dir == 6 || h_dir == 8) return;
			
		    			if(att_d != 0) return;

		    			if(h_dir > -1 && (god == 0 || god > 200))
		    			{
		    				h_idx = 0;
  						// Standing or walking, a new weapon leaves from the hero's x toward his
  						// facing (pose 0 right, 2 left); a level-1 weapon starts the cooldown.
  						if(h_dir < 10 && w_dir == 0)
  						{
  							w_x = h_x;
  							w_y = h_y;
  							mo_stop = 1;
							if(h_dir < 10)
							{
								h_dir = 0;
							}
							if(w_rng < 2) att_d = 1;
  							if(h_mo == 0)
  							{
  								h_mo = 4;
  								w_dir = 1;
  								MPlay(2);
  							}
  							else if(h_mo == 2)
  							{
  								h_mo = 5;
  								w_dir = -1;
  								MPlay(2);
  							}
  						}
  						else if(w_dir == 0)		//점프 중 공격
  						{
  							// In the air the pose becomes a jump attack (13 left, 14 right), which
  							// the jump fall in run tests.
  							if(h_mo == 8 || h_mo == 9) 
  							{
  								h_mo = 13;
  								MPlay(2);
  							}
  							else if(h_mo == 6 || h_mo == 7)
  							{
  								h_mo = 14;
								MPlay(2);
  							}
  							mo_stop = 1;
  						}
  					}
  					// In the shop's entry pose fire switches to screen 50, which the loop turns
  					// into the shop.
  					if(h_mo == 12 && msg == "shop")
  					{
  						msg = null;
  						screen = 50;
  					}
  				}
  				else if(keyCode == -6 || keyCode == -7)		//메뉴 또는 일시정지
  				{
  					if(keyCode == -7)
					{
						// -7 opens the in-game menu; p_mode 100 tells the menu pages to return to
						// play.
						load_img(400);
						m_mode = 1;
						game_on = false;
						ani_step = -1;
						p_mode = 100;
						screen = 100;
						repaint();
					}
					else if(keyCode == -6)
					{
						// -6 pauses in state 20 and draws the pause picture; only -7 resumes.
						game_on = false;
						state = 20;
						gg.setColor(0);
     						gg.fillRect(0,195,176,32);
     						draw_img("m_resume",171,btn_y-2, 24); 
						draw_img("pause",88,138, 17);	
						repaint();
					}
  				}
  				else if((keyCode ==48) && y_gap == 0 && h_dir != 6 && h_dir != 8 && h_dir < 12)	//0번 키: 필살기
  				{
   					// 33 gauge points per level: mp 70 gives level 2 and leaves 4.
   					special = mp/33;	//게이지 33마다 1단계
   					if(special > 0)
   					{
   						w_y2 = -10;
   						w_y1 = -6;
   						h_idx = 1;
  						h_dir = 0;
  						try
  						{
  		  					// Levels 1 and 2 pick ring picture fff0 or fff1 and god 100, which
  		  					// leads to the special shot; level 3 uses god 200 for a longer shield
  		  					// without a shot.
  		  					if(special < 3)
  		  					{
  		  						imgFF = Image.createImage("/fff"+(special-1)+".png");
  		  						god = 100;
  		  					}
  		  					else if(special == 3)
  		  					{
  		  						imgFF = Image.createImage("/fff1.png");
  		  						god = 200;
  		  					}
  						}catch(Exception e){}
  						mp -= special * 33;
  						if(mp < 0) mp = 0;
  						draw_stat();
  	 					MPlay(6);
  					}
  				}
  				else if((keyCode == 55 || keyCode == 57) && (h_mo < 3 || h_mo == 10 || h_mo == 12))
   				{
   					// 7 drinks health and 9 mana; nothing happens when that value is full or no
   					// potion is left.
   					int indx = 0;
  					if(keyCode == 55)
  					{
  						if(h_hp == h_max_hp) return;
  						else indx = 0;
  					}
  					else if(keyCode == 57)
  					{
  						if(mp == max_mp) return;
  						else indx = 1;
  					
  					}
  		  			if(pt[indx] > 0)	//물약 사용 - 체력/마나 회복
  		  			{
  		  				try
  		  				{
  		  					imgFF = Image.createImage("/fff"+indx+".png");
   		  				}catch(Exception e){}
  						special = 0;
  						god = 107;
  						w_y2 = -10;
  						w_y1 = -6;
  						pt[indx]--;
  						if(indx == 0)
  						{
	  						// A potion restores a third of the maximum: 43 HP of 130.
	  						h_hp += h_max_hp/3;
	  						if(h_hp > h_max_hp) h_hp = h_max_hp;
	  					}
	  					else
	  					{
	  						mp += max_mp/3;
	  						if(mp > max_mp) mp = max_mp;
	  					}
  						draw_pt();
  						draw_stat();
  						MPlay(5);
  					}
  				}
  			}
  			else if(state == 20)	//멈춘 상태
  			{
    				// Paused: -7 redraws the pause button and resumes.
    				if(keyCode == -7)
				{
    					state = 1;
    					gg.fillRect(0,195,80,32);
    					gg.drawImage(imgPause, 5,btn_y-2, 20);
    					draw_img("m_option",171,btn_y-2,24);
    					game_on = true;
    					System.gc();
    				}
    			}
    			else if(state == 10)
    			{
	 			// Any key dismisses an item message once its two frames have run.
	 			if(ani_step > 1)
	 			{
	 				state = 1;
	 				game_on = true;
				}
    			}
    			if(state == -100) return;
  		}
 		else if(screen == 2)
  		{
  	   		// Menu keys count once the menu's first frame has run. Up and down wrap over 0 to 4 or
  	   		// 0 to 1; fire, -7 or a number key picks an entry.
  	   		if(ani_step > 1)
 			{
    	        		if(keyCode == -1 )
    		        	{
    		        		if(m_mode < 1)
    		        		{
    		        			if(menu_mode == 0) m_mode = 4;
    		        			else if(menu_mode == 1) m_mode = 1;
    		        		}
    			    		else m_mode--;
    		        	}
   		     		if(keyCode == -2)
        			{
        				if(menu_mode == 0)
        				{
				        	if(m_mode > 3) m_mode = 0;
        					else m_mode++;
        				}
        				else if(menu_mode == 1)
        				{
        					if(m_mode == 1) m_mode = 0;
        					else m_mode = 1;
        				}
        			}
        			if(menu_mode == 1)
        			{
        				if(keyCode == -5 || keyCode == -7 || (keyCode > 48 && keyCode < 51))
   					{
 						// Number key 1 picks entry 0.
 						if(keyCode > 48) m_mode = keyCode - 49;
        					if(m_mode == 0)
        					{
	     						screen = 311;
  		              				game_on = true;
  		              				return;
  	              				}
   						else if(m_mode == 1)
  		                		{
  							// Continue loads all three saves; when they hold a new game's values
  							// (screen 1, chapter 0), m_mode 0 runs the intro instead.
  							printStage("a",0);
 							printStage("b",1);
  							printStage("c",2);
  							del_img(2);
  							if(stage == 1 && chap == 0) m_mode = 0;
  							screen = 311;
  		              				game_on = true;
  		              				return;
	                    			}
	                    		}
	                    		// -6 on the short menu switches to the full one.
	                    		if(keyCode == -6)
	                    		{
	                    			imgLL = null;
	                    			menu_mode = 0;
					   	try{imgLL = Image.createImage("/mm.png");}catch(Exception e){}
					}
	                	}
		        	else if(menu_mode == 0 && (keyCode == -5 || keyCode == -7 || (keyCode > 48 && keyCode < 54)))
				{
					if(keyCode > 48) m_mode = keyCode - 49;
	        			if(m_mode == 0)
	        			{
	     					screen = 311;
  		              			game_on = true;
  		              			return;
  	              			}
   					else if(m_mode == 1)
  		             		{
  						printStage("a",0);
 						printStage("b",1);
  						printStage("c",2);
  						if(stage == 1 && chap == 0) m_mode = 0;
  						screen = 311;
  		              			game_on = true;
  		              			return;
  		              		}
  		              		else if(m_mode == 4)	//게임종료
  		              		{
		     				DF.destroyApp(true);
     						DF.notifyDestroyed();
			              		return;
			              	}
  		              		else if(m_mode > 1 && m_mode < 4)
  		              		{
			     			// Entries 2 and 3 open menu pages -2 and -3 with their picture; p_mode
			     			// 0 sends them back to this menu.
			     			ani_step = -1;
  		        			p_mode = 0;
  		        			b_step = 0;		//선택사항
					     	load_img(-m_mode);
						screen = -m_mode;
					}
	                    	}
    				repaint();
    			}
      		}
  		else if(screen == 51)
		{
			if(keyCode == -1 || keyCode == 50)
  			{
		     		// Shop rows wrap over 0 to 2 and item columns over 0 to 4.
		     		if(m_mode == 0) m_mode = 2;
			     	else m_mode--;
			}
  			if(keyCode == -2 || keyCode == 56)
  			{
    				if(m_mode == 2) m_mode = 0;
	     			else m_mode++;
    			}
			if(keyCode == -3 || keyCode == 52)
  			{
    				if(ani_step == 0) ani_step = 4;
	     			else ani_step--;
    			}
			if(keyCode == -4 || keyCode == 54)
  			{
    				if(ani_step == 4) ani_step = 0;
	     			else ani_step++;
    			}
    			if(keyCode == -5 || keyCode == -7 || keyCode == 53)
    			{
    				if(m_mode == 1)
    				{
					if(ani_step == 0) msg = "power :15"+"  "+"range :2";
					if(ani_step == 1) msg = "power :25"+"  "+"range :3";
					if(ani_step == 2) msg = "power :40"+"  "+"range :4";
					if(ani_step == 3) msg = "Healing (40%)";
					if(ani_step == 4) msg = "Mana (33%)";
    				}
    				if(m_mode == 0)
    				{
    					int nn = 0;
    					// Buying: potions add one up to 9; weapon column k sets w_rng to k+2 when
    					// lower, and owning that level ("aaaa") or a higher one ("bbbb") keeps the
    					// gold through nn -1.
    					if(gold >= item_p[ani_step])
    					{
    						if(ani_step > 2)
    						{
    							if(pt[ani_step-3] < 9)
    							{
    								pt[ani_step-3]++;
    								if(ani_step == 3) msg = "ppp";
    								else msg = "ppp";
    							}
    							else
    							{
    								nn = -1;
    								if(ani_step == 3) msg = "hfull";
    								else msg = "mfull";
    							}
    						}
    						else
    						{
		    					if(ani_step == 0)
  		    					{
  		    						if(w_rng < 2)
  		    						{
  		    							msg = "ppp";
  		    							w_rng = 2;
  		    						}
  		    						else if(w_rng == 2)
  		    						{
  		    							msg = "aaaa";
  		    							nn = -1;
  		    						}
  		    						else
  		    						{
  		    							msg = "bbbb";
  		    							nn = -1;
  		    						}
  		    					}
  		    					if(ani_step == 1)
		    					{
  		    						if(w_rng < 3)
  		    						{
  		    							msg = "ppp";
  		    							w_rng = 3;
  		    						}
  		    						else if(w_rng == 3)
  		    						{
  		    							msg = "aaaa";
  		    							nn = -1;
  		    						}
  		    						else
  		    						{
  		    							msg = "bbbb";
  		    							nn = -1;
  		    						}
  		    					}
		    					if(ani_step == 2)
		    					{
  		    						if(w_rng < 4)
  		    						{
  		    							msg = "ppp";
  		    							w_rng = 4;
  		    						}
  		    						else if(w_rng == 4)
  		    						{
  		    							msg = "aaaa";
  		    							nn = -1;
  		    						}
  		    						else
  		    						{
  		    							msg = "bbbb";
  		    							nn = -1;
  		    						}
  		    					}
  		    					// Weapon damage and picture follow the new level.
  		    					w_dem = (w_rng-1)*5+5;
  		    					load_img(100);
						}
     						if(nn != -1) gold -= item_p[ani_step];
     					}
     					else msg = "not";
     				}
     				if(m_mode == 2)
     				{
     					// Leaving reloads the hero frames that the shop icons replaced and returns
     					// to play.
     					del_img(50);
     					load_img(11);
	 	  			gg.setColor(0);
     					gg.fillRect(0,196,176,32);
     					draw_img("m_option",171,btn_y-2,24);
     					gg.drawImage(imgPause, 5,btn_y-2, 20);
		     			screen = 10;
		     			game_on = true;
		     		}
  			}
    			repaint();
		}
   		else if(screen == 100)
   		{
    			// In-game menu rows 1 to 5 wrap; on row 3 left and right switch sound.
    			if(keyCode == -1)
    			{
     				if(m_mode == 1) m_mode = 5;
	     			else m_mode--;
    			}
    			if(keyCode == -2)
    			{
     				if(m_mode == 5) m_mode = 1;
    				else m_mode++;
    			}
    			if(m_mode == 3)
    			{
    				if(keyCode == -3)
    				{
    					vol = 1;
    					MPlay(5);
    				}
    				if(keyCode == -4) vol = 0;
    			}
    			if(keyCode == -7 || keyCode == -5 || (keyCode > 48 && keyCode < 54))
    			{
				// Number keys 1 to 5 pick rows directly: 1 resumes, 2 opens help, 4 goes to the
				// main menu, 5 quits.
				if(keyCode > 48) m_mode = keyCode - 48;
  				if(m_mode == 4)
  				{
   					del_img(400);
	  	      		  	goto_menu();
	  	      		  	return;
	  	      		}
  				if(m_mode == 5)
  				{
   					DF.destroyApp(true);
     					DF.notifyDestroyed();
			    		return;
			    	}
  				if(m_mode == 1)
  				{
  					del_img(400);
  					screen = 10;
  					game_on = true;
  					System.gc();
  				}
  				if(m_mode == 2)
  				{
  					del_img(400);
  					ani_step = -1;
  					b_step = 0;		//선택사항
  					screen = -2;
  				}
    			}
   			// -8 resumes play directly.
   			if(keyCode == -8)
   			{
   				screen = 10;
  				game_on = true;
  				System.gc();
   			}
     			repaint();
   		}
    		else if(screen == 77)
   		{
      			if(keyCode == -5 || keyCode == 53)
   			{
   				// Fire advances the dialogue; after the last line, or on -7 at once, play resumes.
   				// Ending dialogue file 1 arms file 2 at screen 2, x 7, row 3; any other file
   				// disables the trigger.
   				if(m_mode < ani_step-1)
    				{
    					m_mode++;
    					repaint();
    				}
    				else
    				{
     					gg.setColor(0);
     					gg.fillRect(71,200,111,20);
     					draw_img("m_option",171,btn_y-2,24);
			     		gg.drawImage(imgPause, 5,btn_y-2, 20);
			     		if(sn_m[3] == 1)
			     		{
			     			sn_m[3] = 2;
			     			sn_m[0] = 2;
			     			sn_m[1] = 7;
			     			sn_m[2] = 3;
			     		}
			     		else sn_m[3] = 0;
			     		strSN = null;
			     		screen = 10;
			     		game_on = true;
				    	System.gc();
	    			}
   			}
    			if(keyCode == -7)
    			{
				gg.setColor(0);
  				gg.fillRect(71,200,111,20);
  				draw_img("m_option",171,btn_y-2,24);
   				gg.drawImage(imgPause, 5,btn_y-2, 20);
			     	if(sn_m[3] == 1)
			     	{
			     		sn_m[3] = 2;
			     		sn_m[0] = 2;
			     		sn_m[1] = 7;
			     		sn_m[2] = 3;
			     	}
			     	else sn_m[3] = 0;
			     	strSN = null;
				screen = 10;
			     	game_on = true;
			     	System.gc();
			     	if(h_dir == 2 || h_dir == 4) h_dir = 0;
			     	key_pp = false;
			}
    		}
    		else if(screen < 0)
   		{
			// Fire or -7 leaves a menu page: back to the main menu (ani_step 5 so keys count at
			// once), or to play when opened from the in-game menu.
			if(keyCode == -5 || keyCode == -7)
    			{
    				del_img(-100);		//menu
     				if(p_mode != 100)
     				{
     					screen = 2;
     					ani_step = 5;
     				}
     				else screen = 10;
     				game_on = true;
     				return;
     			}
   			// Option rows: 0 sound, 1 vibration (switching it on vibrates once), 2 speed from 1 to
   			// 5.
   			if(screen == -3)
    			{
		     		if(keyCode == -1)
    				{
     					if(p_mode == 0) p_mode = 2;
	    				else p_mode--;
			     	}
    				else if(keyCode == -2)
    				{
     					if(p_mode == 2) p_mode = 0;
    					else p_mode++;
    				}
    				if(p_mode == 0)
    				{
	    				if(keyCode == -3)
	    				{
	    					vol = 1;
	    					MPlay(5);
	    				}
	    				if(keyCode == -4) vol = 0;
	    			}
    				if(p_mode == 1)
    				{
	    				if(keyCode == -3)
	    				{
	    					vib = 0;
			  			call_vib(1000);
			  		}
	    				if(keyCode == -4)
	    				{
	    					vib = -1;
			  		}
			  	}
    				if(p_mode == 2)
    				{
    					if(keyCode == -3 && h_speed != 1) h_speed--;
    					if(keyCode == -4 && h_speed != 5) h_speed++;
		     		}
		     	}
   			// Help pages 0 to 4 wrap.
   			if(screen == -2)
    			{
		     		if(keyCode == -3)
    				{
     					if(b_step == 0) b_step = 4;
	    				else b_step--;
    				}
    				if(keyCode == -4)
    				{
     					if(b_step == 4) b_step = 0;
	    				else b_step++;
    				}
		     	}
    			repaint();
    		}
    		else if(screen == 0)
    		{
    			// Any key after the first frame goes straight to screen 1.
    			if(ani_step > 0)
    			{
    				load_img(1);
    				screen = 1;
    				MPlay(0);
    			}
    		}
  		else if(screen == 200)
		{
  			// -7 skips the intro to its last frames.
  			if(keyCode == -7)	ani_step = 117;
		}
		else if(screen == 1)
		{
			// After frame 7 a key frees the parade pictures and shows the two-button screen.
			if(ani_step > 7)
			{
				imgHero = null;
				imgE = null;
				imgAw = null;
				imgPT = null;
				screen = 123;
				ani_step = 0;
				System.gc();
			}
		}
		else if(screen == 123)
		{
      			// -6 picks the short menu and -7 the full one.
      			if(ani_step > 1 && (keyCode == -6 || keyCode == -7))
      			{
    				if(keyCode == -6) menu_mode = 1;
    				else if(keyCode == -7) menu_mode = 0;
    				imgWel = null;
  				imgPlay = null;
  				load_img(2);
     				screen = 2;
			     	m_mode = 0;
				System.gc();
    			}
  		}
    	}

	/**
	 * Plays sound num once while vol is on. Call sites use 0 when screen 1 starts, 1 for game over
	 * and chapter scenes, 2 attack, 3 hit, 4 pickup, 5 potion and sound test, 6 special; num 2 and
	 * above load the file numbered one higher. A failed load is skipped.
	 */
	public void MPlay(int num)
	{
		Object oo = null;
		audioClip = null;
  		if(vol > 0)
  		{
	   		String bomb_am = null;
    			try
   			{
    				if(num == 0) bomb_am = "/0.mmf";
	    			else if(num == 1) bomb_am = "/1.mmf";
	    			else if(num == 2) bomb_am = "/3.mmf";
	    			else if(num == 3) bomb_am = "/4.mmf";
	    			else if(num == 4) bomb_am = "/5.mmf";
	    			else if(num == 5) bomb_am = "/6.mmf";
	    			else if(num == 6) bomb_am = "/7.mmf";
				String ssn = new String(bomb_am);
    				audioClip = new AudioClip(1, ssn);
    			}catch(Exception e) { }
   			if(audioClip != null) audioClip.play(1, 3);
  		}
  	}

 	/**
 	 * Starts the device vibration with num only while vib is 0.
 	 */
 	public void call_vib(int num)
 	{
 		if(vib == 0) Vibration.start(num, 3);
 	}
}
