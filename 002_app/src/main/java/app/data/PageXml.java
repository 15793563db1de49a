package app.data;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.action.Action;
import app.action.Expression;
import app.action.Registry;
import app.axml.AxmlParseException;
import app.axml.AxmlParser;
import app.axml.LayoutTagHandler;
import app.axml.ParsedTag;
import app.axml.TagListener;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.BaseCanvas;
import app.ui.FontWrapper;
import app.ui.menu.CommandBar;
import app.ui.menu.InputField;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;
import app.util.TagAttributes;

/**
 * One <page> inside a <layout>
 * Can allocate() a Session2
 * * * * * * * * * * * * * * * * * * * * 
 * a align:number	=align
 * c color:direct color
 * 
 * b	=bold
 * i	=italic
 * u	=underline
 * n	=normal font
 * t	tabs
 * s size:number
 * p	paragraph, next line
 */
public final class PageXml implements TagListener
{
    //^^^System						SYSTEM
	private int pageType;
	private String pageName=null;  //The real name
	public int textStart; //where the <page> starts in the parsed layout
	public StringBuffer buffer=new StringBuffer();
	//^^^System
	private TagAttributes attributes; //the <page> attributes
	//^^^Internal
	private int pageWidth=0;
	private int pageHeight=0;
	private int cursorX;
	private int cursorY;
	private int actionCount=0;//Count of anonymous Actions Parsed
	//^^^Internal
	public ItemList page;
	private CommandBar listener; //recevie Action events
	private String inputName;
	//^^^Attributes Rendering
	private FontWrapper font=null;//current font
	private int fontFamily=Font.FACE_PROPORTIONAL;
	private int fontStyle=Font.STYLE_PLAIN;
	private int fontSize=Font.SIZE_SMALL;
	/** All items  are painted on this background color */
	private int backgroundColor=Localization.getInt("L_DEFAULT_RENDER_BACKGROUND_COLOR");
	private	int tabSpacing=Localization.getInt("L_DEFAULT_RENDER_TABSPACING");
	private int indent=Localization.getInt("L_DEFAULT_RENDER_INDENT");
	private boolean wordWrap=true;
	private int lineHeight=-1;//Kept track so we can append more text per line
	/*Alignment Of Text
	 * 0-Inline
	 * 1-Left 
	 * 2-Right
	 * 3-Center
	 * */
	private int align=1;
	//paragraphs, lines, tabs to advance at next Render point
	private int paragraphCount=0;
	private int tabCount=0;
	/**
	 * Constructor
	 */
	public PageXml(TagAttributes attr,String realName)
	{
		this.attributes=attr;
		this.pageName=realName; //The real name of the page
		int pt = 0;
		// A missing or unparsable type gives -9999999, which is treated as "not given", so the
		// page falls back to type 1.
		if((pt = Expression.parseIntOrDefault(attributes.getAttribute("type")))==-9999999)
			pageType=1;
		else pageType=pt;
		this.font=FontWrapper.create(fontFamily,fontStyle,fontSize);
		lineHeight=font.font.getHeight();
	}//EOF:	Constructor
	
	/*INTERNAL: The first call to the DOM parser,
	 * this is for prepping to parse, the page
	 * does not really get built till Allocate
	 */
	public final void begin(int width, int height, CommandBar listener,String fieldName)
	{
		this.pageWidth=width; this.pageHeight=0;
		this.listener=listener;
		this.inputName=fieldName;
		// Layout starts at the indent column and one pixel down. The cursor then only moves
		// forward as tags are handled.
		this.cursorX=indent;  this.cursorY=1;
		this.font=FontWrapper.create(fontFamily,fontStyle,fontSize);
		lineHeight=font.font.getHeight();
	}//EOF:	begin()
	/*
	 * Xml DOM Parse the specificed XML StringBuffer
	 */
	private void parse(StringBuffer buffer)
	{
		AxmlParser	parser=new AxmlParser(this);
		parser.setBuffer(buffer);
		Log.log("to parse"+buffer.toString(),10);
		//PageAction variables get reset
		actionCount=0;
		parser.parseDocument();
	}//EOF:	parse()
	/**
	 * Handles each completed tag inside <page>
	 */
	public final void onTag(AxmlParser parser,ParsedTag t,
			int tagStatusFlag) throws AxmlParseException
	{
		//===Params
		String tagName=t.name;
		TagAttributes tagAttr=new TagAttributes(t.attributes);
		//===Special Cases
		if(tagStatusFlag==0)return; //skip till parse <tag>;data</tag>
		if(tagStatusFlag==1)return;//</tag> will finish up data...<tag>
		//===Handle Complete Tags
		if(parser.getTagCount()<1)throw new AxmlParseException("<"+tagName+"> out of context: no parent");
		ParsedTag parentTag=parser.getTag(parser.getTagCount());
		if(parentTag.name.compareTo("page")!=0)
			throw new AxmlParseException("<"+tagName+"> out of context: parent must be: <page>");
		// Text collected in <page> before this tag is laid out first, with the style in force
		// before this tag changes it. Clearing the text stops the same run from being added a
		// second time.
		if(parentTag.text!=null)
		{//Handle Data
			if(parentTag.text.trim().length()>=1)
				addRectField(parentTag.text,null);
			parentTag.text=null;//kill it, it must have been true text,
		}
		//=====START	Parse Tags===================================
		//**** BLOCKS
		if(tagName.compareTo("p")==0){paragraphCount++; return;}
		if(tagName.compareTo("a")==0){align=Expression.parseIntOrDefault(tagAttr.getAttribute("align")); return;}
		//**** FINE TUNE TEXT
		if(tagName.compareTo("c")==0){backgroundColor=ImageUtil.parseColor(tagAttr.getAttribute("color")); return;}
		//**** POSITION
		if(tagName.compareTo("position")==0)
		{//an axis not given stays where it is
			// Setting x also moves the indent, so later line breaks return to this column instead
			// of the old margin.
			if(tagAttr.getAttribute("x")!=null){cursorX=Expression.parseIntOrDefault(tagAttr.getAttribute("x")); indent=cursorX;}
			if(tagAttr.getAttribute("y")!=null)cursorY=Expression.parseIntOrDefault(tagAttr.getAttribute("y")); return;
		}//advance
		if(tagName.compareTo("advance")==0)
		{//an axis not given does not move
			if(tagAttr.getAttribute("x")!=null)cursorX+=Expression.parseIntOrDefault(tagAttr.getAttribute("x"));
			if(tagAttr.getAttribute("y")!=null)cursorY+=Expression.parseIntOrDefault(tagAttr.getAttribute("y")); return;
		}
		//Advance a number of Spaces and Lines
		if(tagName.compareTo("advanceby")==0)
		{
			int spaces=Expression.parseIntOrDefault(tagAttr.getAttribute("s")); //s=spaces
			// -9999999 means the attribute was not given.
			if(spaces==-9999999)spaces=0; //no s: no spaces
			int lines=Expression.parseIntOrDefault(tagAttr.getAttribute("l")); //l=lines
			//negative lines advance by a fraction of the line height
			int advanceY=lines*font.font.getHeight();
			if(lines<0)advanceY=font.font.getHeight()/(-1*lines);
			cursorY+=advanceY;
			String testString="";
			// A space is measured as the width of one "a" in the current font. The sign of s is
			// ignored, so the cursor always moves right.
			for(int x=0;x<Math.abs(spaces);x++) testString+="a";
			int spaceSize=font.measureWidth(testString);
			cursorX += spaceSize;
			return;
		}
		//**** TEXT SIZE AND ATTRIBUTES
		if(tagName.compareTo("n")==0)
		{
			// Clears any bold, italic or underline added by <b>, <i> and <u>.
			fontStyle=Font.STYLE_PLAIN;
			font=FontWrapper.create(fontFamily,fontStyle,fontSize);
			return;
		}
		if(tagName.compareTo("s")==0)
		{
			String sz=tagAttr.getAttribute("size");
			int size=Expression.parseIntOrDefault(sz);
			fontSize=Log.computeFontSize(size,pageWidth,pageHeight);
			font=FontWrapper.create(fontFamily,fontStyle,fontSize);
			// Later line breaks and paragraph steps use the new font's height.
			lineHeight=font.font.getHeight();
			return;
		}
		if(tagName.compareTo("image")==0 || tagName.compareTo("im")==0)
		{
			addField(tagName,tagAttr);
			return;
		}
		if(tagName.compareTo("id")==0)
		{
			indent=Expression.parseIntOrDefault(tagAttr.getAttribute("indent"));
			// The cursor is pushed right to a larger indent but never pulled back left.
			if(cursorX<indent)cursorX=indent;
			return;
		}//Soft keys
		if(tagName.compareTo("rbutton")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			// Without a command bar the action is still built but never bound to a key.
			if(listener==null)return; //Does not have an already made listener
			listener.addAction(-5001,a);
			listener.setRightLabel(tagAttr.getAttribute("text"));
			return;
		}
		if(tagName.compareTo("lbutton")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			if(listener==null)return;//Does not have an already made listener
			listener.addAction(-5002,a);
			listener.setLeftLabel(tagAttr.getAttribute("text"));
			return;
		}
		//menu attributes are read but not used
		if(tagName.compareTo("menu")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			return;
		}
		//Up Down Left Right Center
		if(tagName.compareTo("up")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			// The page list must already exist. allocate() and allocateWith() set it before
			// parsing starts.
			page.addAction(BaseCanvas.getGameKeyCode(Canvas.UP),a);
			return;
		}
		if(tagName.compareTo("down")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			page.addAction(BaseCanvas.getGameKeyCode(Canvas.DOWN),a);
			return;
		}
		if(tagName.compareTo("left")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			page.addAction(BaseCanvas.getGameKeyCode(Canvas.LEFT),a);
			return;
		}
		if(tagName.compareTo("right")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			page.addAction(BaseCanvas.getGameKeyCode(Canvas.RIGHT),a);
			return;
		}
		if(tagName.compareTo("center")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			page.addAction(BaseCanvas.getGameKeyCode(Canvas.FIRE),a);
			return;
		}
		//Just registers a key press to match with
		//a xml defined action
		if(tagName.compareTo("key")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			int keyCode=Expression.parseIntOrDefault(tagAttr.getAttribute("key"));
			page.addAction(keyCode,a);
			return;
		}
		if(tagName.compareTo("textfld")==0
			||tagName.compareTo("message")==0
			||tagName.compareTo("imagefld")==0
			||tagName.compareTo("image")==0
			||tagName.compareTo("graphic")==0
			||tagName.compareTo("input")==0 //makes a edit box, label and type to field
			||tagName.compareTo("im")==0
			||tagName.compareTo("text")==0
		)
		{
			//we know how to handle these
			addField(tagName,tagAttr);
			return;
		}
		//**** TEXT SIZE AND ATTRIBUTES
		if(tagName.compareTo("b")==0)
		{
			//BOLD
			if(!font.font.isBold())
			{
				// Style flags are OR'ed together, so <b><i> gives bold italic until an <n> clears
				// them.
				fontStyle=fontStyle|Font.STYLE_BOLD;
				font=FontWrapper.create(fontFamily,fontStyle,fontSize);
			}
			return;
		}
		if(tagName.compareTo("i")==0)
		{
			//ITALIC
			if(!font.font.isItalic())
			{
				fontStyle=fontStyle|Font.STYLE_ITALIC;
				font=FontWrapper.create(fontFamily,fontStyle,fontSize);
			}
			return;
		}
		if(tagName.compareTo("u")==0)
		{
			//UNDERLINE
			if(!font.font.isUnderlined())
			{
				fontStyle=fontStyle|Font.STYLE_UNDERLINED;
				font=FontWrapper.create(fontFamily,fontStyle,fontSize);
			}
			return;
		}
		//TABS
		if(tagName.compareTo("t")==0){tabCount++; return;}
		//** Comma separated set actions, each registered as an anonymous page action
		if(tagName.compareTo("set")==0)
		{
			String actionDef=tagAttr.getAttribute("set");
			Action a=null;
			
			// "a=1,b=2,c=3" registers three actions, <page>.action.1 to .3 when the counter starts
			// at 0. The text after the last comma is handled after the loop. A comma at index 0
			// stops splitting, and the rest becomes one action.
			while(actionDef.indexOf(',')>0)
			{
				String nextManySets=actionDef.substring(0,actionDef.indexOf(','));
				actionDef=actionDef.substring(actionDef.indexOf(',')+1);
				a=new Action(Action.SETVAR,nextManySets);
				actionCount=actionCount+1;
				String key=pageName+".action."+actionCount;
				try{
					Registry.registerValue(3,key,a);
				}catch(Exception e)
				{
					Log.logException("PageXml.add_action_during_parse",e);
				}
			}
			
			a=new Action(Action.SETVAR,actionDef);
			actionCount=actionCount+1;
			String key=pageName+".action."+actionCount;
			try{
				Registry.registerValue(3,key,a);
			}catch(Exception e)
			{
				Log.logException("PageXml.add_action_during_parse",e);
			}
			return;
		}
		//** An anonymous action, registered as <page>.action.N
		if(tagName.compareTo("act")==0)
		{
			Action a=LayoutTagHandler.buildAction(tagAttr);
			actionCount=actionCount+1;
			String key=pageName+".action."+actionCount;
			try{
				Registry.registerValue(3,key,a);
			}catch(Exception e)
			{
				Log.logException("PageXml.add_action_during_parse",e);
			}
			return;
		}
		
		//=====END	Parse Tags=====================================
		//We did not handle your XML because, it is not simple or layout
		Log.log("Unrecognized Xml SIMPLE Tag within <page> "+tagName,2);
	}//EOF: TagListener::onTag()
	/**EXTERNAL: Builds the page.
	 * With auto set, a pane is created through ScreenLayout and registered
	 * under the page name; otherwise the buffered XML is parsed into a new Session2.
	 */
	public final synchronized Object allocate()
	{
		ItemList p=new ItemList();
		Object screenControl=null;
		// onTag and the add helpers write into this.page, so it must be assigned before parse
		// runs.
		this.page=p;
		page.frame=Expression.parseBoolean(attributes.getAttribute("frame"));
		
		boolean auto = Expression.parseBoolean(attributes.getAttribute("auto"));
		if(auto)
		{
			int pageOrientation=Expression.parseIntOrDefault(attributes.getAttribute("orient"));
			// A missing orient defaults to 0.
			if(pageOrientation==-9999999)pageOrientation=0;	          		
			screenControl=ScreenLayout.createPane(this,page.frame,Expression.parseIntOrDefault(attributes.getAttribute("type")),pageOrientation,pageName);
			try {
				Registry.setValue(pageName,screenControl);//register it
			} catch (Exception e) {
				Log.logException("Auto Allocation Failed: "+pageName, e);
			}
		}else
		{//Parse the buffered XML into the Session2
			try
			{
				Log.log("PageXml.Allocate(): "+pageName,3);
				parse(buffer);
			} catch(Exception e)
			{
				Log.logException("PageXml allocate()",e);
			}
		}
		// Stays null when the page is parsed rather than built as an auto pane.
		return screenControl;
	}//EOF:	allocate()
	
	/**
	 * Allocate into the given Session2 by parsing the buffered XML
	 */
	public final synchronized void allocateWith(ItemList session)
	{
		// Same parse as allocate(), but items go into the caller's list. Being synchronized keeps
		// two parses from sharing the cursor and font state.
		page=session;
		page.frame=Expression.parseBoolean(attributes.getAttribute("frame"));
		try
		{
			Log.log("PageXml.Allocate(): "+pageName,3);
			parse(buffer);
		} catch(Exception e)
		{
			Log.logException("PageXml allocate()",e);
		}
	}//EOF:	allocateWith()
	//**************************************************
	//**************************************************
	//	INTERNAL HELPERS
	//**************************************************
	//**************************************************
	/**
	 * Adds some text, that may be rich with handling text-wrapping
	 * @param tagText
	 * @param copyItem
	 */
	private void addRectField(String tagText,ListItem copyItem)
	{
		// A space is appended so the last word also ends in a space, like every cut piece below.
		String drawMessage=tagText+" ";
		ListItem rf;
		//--Figure out how many items to make with breakIndex:
		while(true)
		{
			//**Cut Off as Much Text As Possible
			rf=new ListItem();
			rf.type=0;
			//**The Font -copied or not
			if(copyItem==null)
			{ 
				rf.type=0;
				rf.style=font;
				rf.foreground=backgroundColor;
				rf.anchor=Graphics.TOP|Graphics.LEFT;
			} else
			{
				rf.style=copyItem.style;
				rf.foreground=copyItem.foreground;
				rf.anchor=copyItem.anchor;
				rf.target=copyItem.target;
			}
			if(align==3)rf.anchor=Graphics.TOP|Graphics.HCENTER;
			if(align==2)rf.anchor=Graphics.TOP|Graphics.RIGHT;
			//**Handle Multiple Paragraph '/n' Line Breaks
			if(paragraphCount==0)
			{
				rf.bounds.top=cursorY;
				rf.bounds.left=(cursorX+(tabCount*tabSpacing));
				paragraphCount=0; tabCount=0;
			} else
			{
				cursorY=(cursorY+(paragraphCount*lineHeight));
				rf.bounds.top=cursorY;
				cursorX=indent;
				rf.bounds.left=cursorX;
				paragraphCount=0; tabCount=0;
			}
			//**Handle What Fits Into The Next Item Size
			int breakIndex=-9999999;
			if(wordWrap)
			{
				// Only the room from the cursor to the right edge is available for this piece.
				breakIndex=TagAttributes.findSpaceBreak(drawMessage,pageWidth-cursorX,font);
				//**If nothing fits, move to the start of the next line
				if(breakIndex==-9999999)
				{
					// If no word fits on the rest of the line, wrap once to the indent and retry.
					// If still nothing fits, fall back to a break at any character.
					if(cursorX>indent)
					{
						cursorX=indent;
						cursorY+=lineHeight;
						rf.bounds.left=cursorX;
						rf.bounds.top=cursorY;
						breakIndex=TagAttributes.findSpaceBreak(drawMessage,pageWidth-cursorX,font);
					}
					//**Otherwise screen sized break
					if(breakIndex==-9999999)
					{
						Log.log("StringCutW FAILED",2);
						breakIndex=TagAttributes.findBreakIndex(drawMessage,pageWidth-cursorX,font);
					}
				}
			} else
			{
				breakIndex=TagAttributes.findBreakIndex(drawMessage,pageWidth-cursorX,font);
			}
			Log.log("W-"+drawMessage+"-"+breakIndex+","+pageWidth,10);
			//OVERFLOW BREAK
			if(breakIndex>=drawMessage.length()-1) break;//we are done, finished breaking
			// Cut up the existing text
			rf.label=drawMessage.substring(0,breakIndex).trim()+" ";
			drawMessage=drawMessage.substring(breakIndex);
			rf.bounds.right=rf.bounds.left+font.measureWidth(rf.label);
			rf.bounds.bottom=rf.bounds.top+lineHeight;
			this.page.addItem(rf);
			//what line overrides and where does it go
			if(rf.label!=null)
			{
				if(align==1)rf.xOverride=rf.bounds.left;
				// A centred piece is drawn around the page middle and a right-aligned one against
				// the page width.
				if(align==3)rf.xOverride=pageWidth/2;
				if(align==2)rf.xOverride=pageWidth;
			}
			// Each further piece starts on a new line at the indent.
			paragraphCount=1;
		}//EOF:	while
		//=====Handle Last BreakUpPiece
		rf.label=drawMessage;
		int measureW=font.measureWidth(drawMessage);
		rf.bounds.right=rf.bounds.left+measureW;
		rf.bounds.bottom=rf.bounds.top+lineHeight;
		this.page.addItem(rf);	
		// Only the last piece moves the cursor, so following text carries on along the same line.
		cursorX=cursorX+measureW;
		//what line overrides and where does it go
		if(rf.label!=null)
		{
			if(align==1){rf.xOverride=rf.bounds.left;return;}
			if(align==3){rf.xOverride=pageWidth/2;return;}
			if(align==2){rf.xOverride=pageWidth;return;}
		}
	}//EOF:	addRectField
	/**
	 * Adds a field item (image, graphic, text, input, message...) to the page
	 * @param tagName
	 * @param tagAttr
	 */
	private void addField(String tagName,TagAttributes tagAttr) throws AxmlParseException
	{
		//**The ListItem Object
		ListItem rf=new ListItem();
		//**The Font
		rf.style=font;
		rf.foreground=backgroundColor;
		//**The Action
		Action a=LayoutTagHandler.buildAction(tagAttr);
		rf.target=a;
		// An item that has an action makes the page active.
		if(a!=null){this.page.activate();}
		//**Handle a Static Graphic
		if(tagName.compareTo("graphic")==0){rf.type=2;}
		if(tagName.compareTo("image")==0||tagName.compareTo("im")==0){rf.type=1;}
		//**Handle Enum Types...
			if(tagName.compareTo("imagefld")==0){rf.type=13;}
			if(tagName.compareTo("text")==0){rf.type=0;}
			if(tagName.compareTo("textfld")==0){rf.type=12;}
			if(tagName.compareTo("message")==0){
				rf.type=11;
				}
				if(tagName.compareTo("input")==0){rf.type=10;}
		String temp=null;
		//gtab="size" or gtab="size,border"
		if((temp=tagAttr.getAttribute("gtab"))!=null)
		{
		    if(temp.indexOf(",")<0)
			{//Handle No , in it
			    // A gtab without a comma sets only the width and marks the border as not given.
			    try { rf.minWidth=Integer.parseInt(temp); rf.arcSize=-9999999;}
			    catch(Exception e) {Log.logException("-Malformed Gtab Integer(s): "+temp,e);}
			} else
			{//Handle Proper "size,border"
			    String gtabSizeS=temp.substring(0,temp.indexOf(","));
				String gtabBorderS=temp.substring(temp.indexOf(",")+1);
				if(gtabSizeS==null || gtabBorderS==null)
					throw new AxmlParseException("Malformed Gtab Attribute: "+temp);
				try{
					rf.minWidth=Integer.parseInt(gtabSizeS);
					rf.arcSize=Integer.parseInt(gtabBorderS);
				}catch(Exception e) {
					Log.logException("-Malformed Gtab Integer(s): "+temp,e);
				}		
			}
		}
		//Special Case for Input, gtab is in characters, turn it into rendered pixels
		if(rf.type==10 && rf.minWidth!=-9999999)
		{
			String pixelEnsure="";
			for(int x=0;x<rf.minWidth;x++) pixelEnsure+="a";
			rf.minWidth=this.font.measureWidth(pixelEnsure);
		}
		if((temp=tagAttr.getAttribute("file"))!=null) rf.label=temp;//IMAGE NAME
		if((temp=tagAttr.getAttribute("file2"))!=null) rf.text=temp;//IMAGE NAME
		if((temp=tagAttr.getAttribute("select"))!=null) rf.state=Expression.parseIntOrDefault(temp);
		if((temp=tagAttr.getAttribute("graphic"))!=null) rf.shape=Expression.parseIntOrDefault(temp);
		if((temp=tagAttr.getAttribute("color"))!=null) rf.foreground=(ImageUtil.parseColor(temp));
		if((temp=tagAttr.getAttribute("outlined"))!=null) rf.overlay=(ImageUtil.parseColor(temp));
		if((temp=tagAttr.getAttribute("selected"))!=null) rf.background=(ImageUtil.parseColor(temp));
		//==== Handle An Attribute/Table Name If Needed
		if(rf.type==13||rf.type==11||rf.type==12
				||rf.type==10)
		{
		    String attr=tagAttr.getAttribute("name");
			// Message, text-field, image-field and input items are looked up by name, so the name
			// is required.
			if(attr==null)
				throw new AxmlParseException("Type <"+tagName+"> MUST have name attribute");
			try{
				if(rf.type==10)
				{
					//create a input subfield
					InputField box=new InputField(tagAttr.getAttribute("field"),null,
							Expression.parseIntOrDefault(tagAttr.getAttribute("max")),//The max amount of characters
							Expression.parseIntOrDefault(tagAttr.getAttribute("constraint")),//A constraint type
							tagAttr.getAttribute("name")
					);//EOF:	new InputField(...)
					//set it to fire back to this the input to select
					box.submitAction=box.cancelAction=new Action(Action.DISPLAY,inputName);
					rf.label=tagAttr.getAttribute("name")+".input";
					rf.text=tagAttr.getAttribute("field");
					rf.target= new Action(Action.DISPLAY,tagAttr.getAttribute("name"));
				}
				if(rf.type==13){
					String imagePath=tagAttr.getAttribute("file");
					AppImage img=null;
					if(imagePath!=null)
						img=AppImage.fromPath(imagePath);
					
					// The first image is stored under the name. The second is stored under
					// name+".image2" and is the first one again when file2 is missing.
					Registry.registerValue(1,tagAttr.getAttribute("name"),img);
					rf.label=tagAttr.getAttribute("name");
					//second image falls back to the first one
					AppImage img2=img;
					if((temp=tagAttr.getAttribute("file2"))!=null) img2=AppImage.fromPath(temp);
					Registry.registerValue(1,tagAttr.getAttribute("name")+".image2",img2);
					rf.text=tagAttr.getAttribute("name")+".image2";
				}
				if(rf.type==11 || rf.type==12){
					String tagText=tagAttr.getAttribute("text");//to be expanded
					if(tagText!=null) new StringBuffer(tagText);
					// The name is registered empty first, then set to the expanded text.
					Registry.register(tagAttr.getAttribute("name"));//blank data
					String dataText=Expression.expandVariable(tagAttr.getAttribute("text"));
					Registry.setText(tagAttr.getAttribute("name"),dataText);//got our first data to display
					rf.label=tagAttr.getAttribute("name");
				}
			} catch (Exception e) {
				Log.logException("PageXml.addRectField()",e);
			}
			
		}
		try{
			// Plain text is split into line items, with rf as the style template. Other types get
			// one box from applyLayout.
			if(rf.type==0)
			{
				String tagText=tagAttr.getAttribute("text");
				if(tagText==null) //handle the NEW text=
					throw new AxmlParseException("Type <"+tagName+"> MUST have text attribute");
				addRectField(tagAttr.getAttribute("text"),rf);
			} else
				applyLayout(tagAttr,rf);
		} catch (Exception e) {
			Log.logException("PageXml.addRectField()", e);
		}
		page.addItem(rf);
	}//EOF:	addField()
	
	
	/**
	 * Accepts and applies a Ratio and Position
	 * to the item, and specialized handling 
	 * @param tagAttr
	 */
	private void applyLayout(TagAttributes tagAttr,ListItem rf) throws AxmlParseException
	{
			//percent of the page width the item takes
			int width=100;
			//percent of the page width where the item is placed
			int position=0;
			//explicit pixel position from pos="x,y"
			int posX=-9999999;
			int posY=-9999999;
			//lines of height, and lines offset below the cursor
			int fontSizeLines=1;
			int linesMultiplier=0;
		String temp;
				//ratio="grow,box": width percent=grow*100/box
				if((temp=tagAttr.getAttribute("ratio"))!=null)
				{
				//Split both by ","
				    String ratioGrowS=temp.substring(0,temp.indexOf(","));
					String ratioBoxS=temp.substring(temp.indexOf(",")+1);
					if(ratioGrowS==null || ratioBoxS==null)
						throw new AxmlParseException("Malformed Ratio Attribute: "+temp);
					try{
						if(Integer.parseInt(ratioBoxS)==0)//No modifer
							width=Integer.parseInt(ratioGrowS)*100;
						else
							width=(Integer.parseInt(ratioGrowS)*100)/Integer.parseInt(ratioBoxS);
					}catch(Exception e) {
						Log.logException("-Malformed Ratio Integers: "+temp,e);
					}		
				}
				//place="grow,box": position percent=grow*100/box
				if((temp=tagAttr.getAttribute("place"))!=null)
				{
				//Split both by ","
				    String gapGrowS=temp.substring(0,temp.indexOf(","));
					String gapBoxS=temp.substring(temp.indexOf(",")+1);
					if(gapGrowS==null || gapBoxS==null)
						throw new AxmlParseException("Malformed Place Attribute: "+temp);
					try{
						if(Integer.parseInt(gapBoxS)==0)//No modifer
							position=Integer.parseInt(gapGrowS)*100;
						else
							position=(Integer.parseInt(gapGrowS)*100)/Integer.parseInt(gapBoxS);
					}catch(Exception e) {
						Log.logException("-Malformed Place Integers: "+temp,e);
					}
				}
				//pos="x,y" in pixels
				if((temp=tagAttr.getAttribute("pos"))!=null)
				{
				//Split both by ","
				    String posXS=temp.substring(0,temp.indexOf(","));
					String posYS=temp.substring(temp.indexOf(",")+1);
					if(posXS==null || posYS==null)
						throw new AxmlParseException("Malformed Position Attribute: "+temp);
					try{
						posX=Integer.parseInt(posXS);
						posY=Integer.parseInt(posYS);
						
					}catch(Exception e) {
						Log.logException("-Malformed Position Integers: "+temp,e);
					}		
				}
				//lines="offset,height" in lines of the current font
				if((temp=tagAttr.getAttribute("lines"))!=null)
				{
				//Split both by ","
				    String linesS=temp.substring(0,temp.indexOf(","));
					String linesMS=temp.substring(temp.indexOf(",")+1);
					if(linesS==null || linesMS==null)
						throw new AxmlParseException("Malformed Lines Attribute: "+temp);
					try{
						// A negative height or offset means a fraction of a line, as with
						// advanceby.
						linesMultiplier=Integer.parseInt(linesS);
						fontSizeLines=Integer.parseInt(linesMS);
					}catch(Exception e) {
						Log.logException("-Malformed Lines Integers: "+temp,e);
					}
				}
				//only validated here, used below for the field width
				if((temp=tagAttr.getAttribute("length"))!=null)
				{		
					try{
						Integer.parseInt(temp);
					}catch(Exception e) {
						Log.logException("-Malformed Length Integer: "+temp,e);
					}
				}
		// An align attribute affects only this item. The page's align is left unchanged.
		int align=this.align;
		String alignS=tagAttr.getAttribute("align");
		if(alignS!=null) align=Expression.parseIntOrDefault((alignS));
			int lineHeight=fontSizeLines*font.font.getHeight();
			if(fontSizeLines<0)lineHeight= font.font.getHeight()/(-1*fontSizeLines);
			// On type 12 pages the height is the number of wrapped lines of text times the font
			// height.
			if(pageType==12 && tagAttr.getAttribute("text")!=null)
				lineHeight=(this.measureText(tagAttr.getAttribute("text")))*font.font.getHeight();
			int offsetY=linesMultiplier*font.font.getHeight();
			if(linesMultiplier<0)offsetY= font.font.getHeight()/(-1*linesMultiplier);
			// 50 percent of a 176 px page with indent 4 gives 88 - 9 = 79 px.
			int cwFit=((width*pageWidth)/100)-((indent*2)+1);
			int placeFit=position*pageWidth/100;
			if(position==0)placeFit=0;
		//*** PART VERTIAL
			if(rf.type==2)
			{
				int itemHeight=Expression.parseIntOrDefault(tagAttr.getAttribute("height"));
				if(itemHeight!=-9999999)lineHeight=itemHeight;
				int itemWidth=Expression.parseIntOrDefault(tagAttr.getAttribute("width"));
				if(itemWidth!=-9999999)cwFit=itemWidth;
			}
			
			if(rf.type==12 || rf.type==10 || rf.type==11)
			{
				// arcSize is reused: for input it holds the page alignment, and for message and
				// text fields it is overwritten below with an anchor.
				rf.arcSize=this.align;
				rf.weight=fontSizeLines;
				// length counts characters and is turned into pixels the same way as gtab.
				int drawLengthInPixels=Expression.parseIntOrDefault(tagAttr.getAttribute("length"));
				if(drawLengthInPixels!=-9999999)
				{
					String preDrawText="";//String here
					for(int x=0;x<drawLengthInPixels;x++) preDrawText+="a";
					cwFit=font.measureWidth(preDrawText);
				}
			}
			if(rf.type==12 || rf.type==11)
			{
				rf.arcSize=Graphics.TOP|Graphics.LEFT;//anchor
				// These anchors follow the page's current align, not the item's align attribute.
				if(this.align==3)rf.arcSize=Graphics.TOP|Graphics.HCENTER;
				if(this.align==2)rf.arcSize=Graphics.TOP|Graphics.RIGHT;
			}
			if(rf.type==1)
			{
				//Size taken from the image
				try {
					AppImage im=AppImage.fromPath(tagAttr.getAttribute("file"));
					cwFit=im.image.getWidth();
					lineHeight=im.image.getHeight();
				} catch (Exception e) {
					Log.logException("Invalid Image to Render :"+tagAttr.getAttribute("file"),e);
				}
			}
			//*** PART HORIZONTAL...
			if(posX!=-9999999)
			{
				rf.bounds.top=posY;
				rf.bounds.left=posX;
				rf.anchor=Graphics.TOP|Graphics.LEFT;
				rf.xOverride=-9999999;
				rf.bounds.bottom=rf.bounds.top+lineHeight;
				rf.bounds.right=rf.bounds.left+cwFit;
				//EOL
				boolean noAdvance=Expression.parseBoolean(tagAttr.getAttribute("noadvance"));
				if(!noAdvance){cursorY=rf.bounds.bottom+this.lineHeight;cursorX=indent;}
				return;
			}
			if(pageType==2)
			{
				// Items on type 2 pages that have no pos are given no bounds.
				return; //type 2 pages only place items with pos
			}
			boolean noAdvance=Expression.parseBoolean(tagAttr.getAttribute("noadvance"));
			int realWidth=cwFit;
			if(align==0)
			{//caluclate where you are by default	
				rf.bounds.top=cursorY;
				rf.bounds.bottom=cursorY+lineHeight;
				rf.anchor=Graphics.TOP|Graphics.LEFT;
			}else
			{
				// Non-inline items first step down by any pending paragraphs and by the lines
				// offset.
				rf.bounds.top=(paragraphCount*this.lineHeight)+offsetY+cursorY;
				rf.bounds.bottom=rf.bounds.top+lineHeight;
				if(paragraphCount>0) this.cursorX=indent;
			}
			if(paragraphCount>0) this.cursorX=indent;
			if(align==1)
			{
				if(placeFit==0) rf.bounds.left=cursorX;
				else rf.bounds.left=placeFit;
				rf.anchor=Graphics.TOP|Graphics.LEFT;
				rf.bounds.right=rf.bounds.left+realWidth;
				rf.xOverride=rf.bounds.left;
			}
			if(align==2)
			{
				if(placeFit==0) rf.bounds.right=pageWidth-indent;
				else rf.bounds.right=placeFit;
				rf.anchor=Graphics.TOP|Graphics.RIGHT;
				rf.bounds.left=(rf.bounds.right)-realWidth;
				rf.xOverride=rf.bounds.right;
			}
			if(align==3)
			{
				if(placeFit==0) rf.xOverride=(pageWidth-indent)/2;
				else rf.xOverride=placeFit;
				rf.anchor=Graphics.TOP|Graphics.HCENTER;
				rf.bounds.left=(rf.xOverride)-(realWidth/2);
				rf.bounds.right=rf.bounds.left+realWidth;
			}
			//===Handle Tabs Aka Indenting
			if(align==0)
			{
				rf.bounds.left=(cursorX+(tabCount*tabSpacing));
				tabCount=0;//reset after taken into account
				rf.bounds.right=rf.bounds.left+realWidth;
				rf.xOverride=rf.bounds.left;
			}
			if(align==0)
			{//EOL CHECK
				// Inline items leave a 2 px gap on each side and wrap to a new line once the
				// cursor reaches the page width.
				cursorX=cursorX+2+realWidth+2;
				if(cursorX>=pageWidth){cursorY=cursorY+this.lineHeight;cursorX=indent;return;}
			} else
			{
				// By default the next item starts 2 px below this one, at the indent. With
				// noadvance it continues on the same line.
				if(!noAdvance){cursorY=rf.bounds.bottom+2;cursorX=indent;paragraphCount=0;tabCount=0;return;}
				cursorX=cursorX+2+realWidth+2;
				tabCount=0;
				return;//Add to current
			}
	}//EOF:	applyLayout();
	
	/**
	 * Counts the lines the text takes when broken at the page width
	 */
	private int measureText(String text)
	{
		int lines=1;
		String drawMessage=text;
		while(true)
		{
			int breakIndex=-9999999;
			if(wordWrap)
			{
				// Line breaks are counted from the current cursor column, not from the indent.
				breakIndex=TagAttributes.findSpaceBreak(drawMessage,pageWidth-cursorX,font);
			} else
			{
				breakIndex=TagAttributes.findBreakIndex(drawMessage,pageWidth-cursorX,font);
			}
			//OVERFLOW BREAK
			if(breakIndex>=drawMessage.length()-1) break;//we are done, finished breaking
			drawMessage=drawMessage.substring(breakIndex);
			lines++;
		}
		return(lines);
	}
}
