/*
 * Holds the values parsed for one slide part: text and its flags, caption, description, sound,
 * image, alignment and an optional position.
 */
import com.siemens.mp.media.Player;

import javax.microedition.lcdui.Image;

public class Element {
	
	public int 			id;
	
	public String 		name;
	
	public String 		text;
	public boolean 		textMarked; 
	public boolean		textSelectable;
	
	public String 		caption;
	public boolean 		captionVisible;
	
	public Player		player;
	public byte			sound;
	
	public String 		description;
	public boolean 		descriptionVisible;
		
	public Image 		image;
	public byte 		alignment;
	
	/**
	 * ScriptLoader sets this to true, together with left and top, when it reads a position
	 * attribute.
	 */
	boolean      hasBounds;
	int          left;
	int          top;
	
}
