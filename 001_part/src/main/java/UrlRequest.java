/*
 * A scene node that is read from a ContentPipe stream. During render it decides, from the
 * session's current rate or point, whether to add itself to the render context. When saved, it
 * applies its recorded actions: it adjusts transforms on group layers, restarts slot nodes, sets
 * or appends text, and enables or disables nodes. Last, it builds a URL from its parameters and
 * passes it to the platform as a command or to the pipe as a pending source. read fills the
 * vectors in stream order, and release drops every reference they hold. addValue switches the
 * request to post mode, where named values go out as multipart form fields.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class UrlRequest extends Node { // should be persistent

		/**
		 * Each entry is an 8-bit value from read. render compares the session rate and the point
		 * mode against these codes.
		 */
		public Vector codes = new Vector(); // valid states, enums
		/**
		 * The vectors stay null until read finds an entry of their kind; save and release skip any
		 * vector that is null.
		 */
		private Vector bindings = null;
		private Vector textBindings = null;
		private Vector linkBindings = null;
		private Vector ranges = null;
		private Vector slots = null;
		private Vector enableSlots = null;
		private Vector disableSlots = null;

		private Vector params = null;
		/**
		 * Created by the first addValue call. Maps a form field name to its URL-encoded text, and
		 * its creation is what sets postMode.
		 */
		private Hashtable values = null;
		private boolean postMode = false;

		public String url = null;

		/**
		 * Only read creates instances; the node is marked persistent and sticky in Node.
		 */
		private UrlRequest( RenderContext context ) {
				super( context );
				super.persistent = true;
				super.sticky = true;
		}

		/**
		 * render compares the state against this start time. When the state reaches it, the node
		 * builds once and startTime becomes -1. Example: startTime 30, state 10 only allows the
		 * range test; state 30 builds.
		 */
		public final void startAt( int priority )
		{
				dirty = true;
				super.startTime = priority;
		}

		/**
		 * Index -2 replaces the first slot, -1 the last, and any other value that position. The
		 * old reference is released only after the new one is stored. slots must already hold an
		 * entry at the chosen position.
		 */
		public final void replaceSlot( TypedValue slot, int index )
		{
				dirty = true;
				TypedValue oldValue = null;
				switch (index) {
						case -2:
								oldValue = (TypedValue)this.slots.elementAt(0);
								this.slots.setElementAt(slot, 0);
								ContentPipe.releaseRef(oldValue);
								return;
						case -1:
								oldValue = (TypedValue)this.slots.elementAt(this.slots.size()-1);
								this.slots.setElementAt(slot,this.slots.size()-1);
								ContentPipe.releaseRef(oldValue);
								return;
						default:
								oldValue = (TypedValue)this.slots.elementAt(index);
								this.slots.setElementAt(slot,index);
								ContentPipe.releaseRef(oldValue);
								return;
				}
		}

		public final void setUrl( String url )
		{
				dirty = true;
				this.url = url;
		}

		protected final void render( int state, boolean style, Matrix matrix, Node parent )
		{
			    if(!visible){
				return;
			    }
				// -17 is what save passes to startAt for slot nodes. The current state becomes the
				// start, so the state is not below it and this same render takes the final branch
				// and builds.
				if (startTime == -17) {
					startTime = state;
				}
				boolean build = false;
				int rate = context.session.getCurrentRate();
				// A rate of 5 never builds here. Any other rate builds if it is listed or if code
				// 6 is listed; for example codes {3} at rate 3 builds.
				if( rate != 5 &&
										(this.codes.contains(new Integer(rate)) ||
											this.codes.contains(new Integer(6)) )) {
						build = true;
				} else if( state < startTime || startTime == -1 ) {
					// The hit test runs only when ranges were read and the session has a current
					// point.
					if( this.ranges != null){
						Location xyz = context.session.getCurrentPoint();
						if ( xyz != null ) {
							boolean present = this.codes.contains( new Integer(xyz.getMode()) );
							// a mode not listed in the codes only passes as 17, and only if none of these codes is set
							boolean mode_c = !( ( !this.codes.contains( new Integer(5) ) && this.codes.contains( new Integer(6) ) )
												 || this.codes.contains( new Integer(20) ) ||
											this.codes.contains( new Integer(16) ) ||
											this.codes.contains( new Integer(19) ) ||
											this.codes.contains( new Integer(17) ) );
							// Example: with codes {2} and point mode 17, present is false but
							// mode_c is true, so the point is hit-tested.
							if( present || (mode_c && (xyz.getMode()== 17)) ) {
								FilterEffect pick = context.session.getHostListener();
								// xyz is known to be non-null here, so the point's left and top
								// are tested against the ranges.
								if(xyz != null){
									build = matches( matrix, xyz.left, xyz.top );
								}else{
									if( pick != null && pick.target != null ) {
										build = matches( matrix, pick.target.getTransform().xz, pick.target.getTransform().yz );
									}
								}
							}
						}
					}
				} else {
					startTime = -1;
					build = true;
				}
				// Adding the node to the context is the only effect of render.
				if( build ){
                    this.context.add( this );
				}
		}

		public final void save()
		{
				// For a binding whose node resolves to a GroupLayer: if it is ready, the event
				// matrix is concatenated. If not, Matrix.multiply is applied to the event and the
				// layer's transform, and the layer's transform is then concatenated.
				if( bindings != null ) {
						Binding binding = null;
						GroupLayer bound = null;
						for( int i = 0, s = bindings.size(); i < s; i++ ) {
								binding = (Binding)bindings.elementAt( i );
								if( RenderContext.elementOf( binding.node ) instanceof GroupLayer ) {
										bound = (GroupLayer)RenderContext.elementOf( binding.node );
										if( binding.ready ) {
												bound.concatenateTransform(binding.event);
										}
										else {
												Matrix.multiply( binding.event, bound.getTransform(), bound.getTransform());
												bound.concatenateTransform( bound.getTransform());
										}
								}
						}
				}
				// Slot nodes that need an update restart with -17, so their next render takes the
				// state current at that time.
				if( slots != null ) {
						Node node = null;
						TypedValue value = null;
						for( int i = 0, s = slots.size(); i < s; i++ ) {
								value = (TypedValue)slots.elementAt( i );
								if(( node = RenderContext.elementOf(value)) != null ) {
									if( node.needsUpdate() ){
										node.startAt(-17);
									}
								}
						}
				}
				// Only TextItem targets get the fixed text; references that do not resolve, or
				// resolve to other nodes, are ignored.
				if( textBindings != null ) {
						Node target = null;
						Link link = null;
						for( int i = 0, s = textBindings.size(); i < s; i++ ) {
								link = (Link)textBindings.elementAt( i );
								if(( target = RenderContext.elementOf(link.source)) != null ) {
										if( target instanceof TextItem ) {
											((TextItem)target).setText( link.text );
										}
								}
						}
				}
				// The node from link.source receives text appended from the node at link.target,
				// and only when both are TextItems.
				if( linkBindings != null ) {
						Node target = null;
						Node source = null;
						Link link = null;
						for( int i = 0, s = linkBindings.size(); i < s; i++ ) {
								link = (Link)linkBindings.elementAt( i );
								target = RenderContext.elementOf(link.source);
								source = RenderContext.elementOf(link.target);
								if( target != null && source != null ) {
										if(( target instanceof TextItem ) && ( source instanceof TextItem )) {
												((TextItem)target).appendText( ((TextItem)source).getText() );
										}
								}
						}
				}
				Node node = null;
				// Enabling runs before disabling, so a node listed in both ends up disabled.
				if( enableSlots != null ) {
						for( int i = 0, s = enableSlots.size(); i < s; i++ ) {
								if( (node = RenderContext.elementOf((TypedValue)enableSlots.elementAt(i))) != null ) {
										node.setEnabled(true);
								}
						}
				}
				if( disableSlots != null ) {
						for( int i = 0, s = disableSlots.size(); i < s; i++ ) {
								if( (node = RenderContext.elementOf((TypedValue)disableSlots.elementAt(i))) != null ) {
										node.setEnabled(false);
								}
						}
				}
				if( url != null ) {
						ContentPipe pipe = context.stream;
						// Parameters are concatenated onto the url field itself. Restoring from
						// saveUrl after dispatch stops each save from appending them again.
						String saveUrl = url;
						// Absolute http, https and rtsp URLs get text values encoded twice, with
						// mode 1 and then mode 2; other URLs get mode 2 only.
						boolean raw = ( url.startsWith("http://") || (url.startsWith("rtsp://")) || (url.startsWith("https://")) );
						if( this.params != null ) {
							// A separator is added unless the URL already ends with one. Example:
							// "a/p" becomes "a/p?", while "a/p?x=1" becomes "a/p?x=1&".
							if( this.params.size() > 0 && (this.url.charAt(this.url.length()-1) != '&') && (this.url.charAt(this.url.length()-1) != '?') ){
								if (url.indexOf('?') != -1)
									this.url = this.url.concat("&");
								else
									this.url = this.url.concat("?");
							}
							ValueHolder param = null;
							Node value = null;
							String string = null;

							for( int i = 0; i < this.params.size(); i++ ) {
								param = (ValueHolder)this.params.elementAt(i);
								// In post mode, a name registered through addValue is not added to
								// the URL. The first parameter with that name supplies the
								// reference, and its text, encoded with mode 1, replaces the value
								// in the table.
								if(postMode && values.containsKey(ValueHolder.getName(param))){
									value = null;
									TypedValue ref = null;
									for(int j = 0; j < this.params.size(); j++) {
										ref = null;
										if( ValueHolder.getName(param).equals(ValueHolder.getName(((ValueHolder)params.elementAt(j)))) ){
											ref = ValueHolder.getRef((ValueHolder)params.elementAt(j));
											break;
										}
									}
									if( ref != null && (( value = RenderContext.elementOf(ref)) instanceof TextItem) ) {
										string = null;
										string = ((TextItem)value).getText();
										string = SceneController.urlEncode(string, 1);
										values.put(ValueHolder.getName(param), string);
									}
								}else{
									// A TextItem yields name=text&. A GroupLayer yields its
									// rounded transform position, for example "pos=12,-4&". Other
									// nodes add nothing.
									if( ( ( value = RenderContext.elementOf(ValueHolder.getRef(param))) instanceof TextItem) ) {
										string = null;
										string = ((TextItem)value).getText();
										if(raw) {
											string = SceneController.urlEncode(string, 1);
										}
										string = SceneController.urlEncode(string, 2);
										this.url = this.url.concat(ValueHolder.getName(param)).concat("=").concat(string).concat("&");
									} else if( value instanceof GroupLayer ) {
										int x = FixedMath.roundToInt(((GroupLayer)value).getTransform().xz);
										int y = FixedMath.roundToInt(((GroupLayer)value).getTransform().yz);
										string = Integer.toString(x).concat(",").concat( Integer.toString(y) );
										this.url = this.url.concat(ValueHolder.getName(param)).concat("=").concat(string).concat("&");
									}
								}
							}
						}
						// Drops the trailing separator; for example "p?a=1&" becomes "p?a=1".
						if( this.url.charAt(this.url.length()-1) == '&')
								this.url = this.url.substring(0, this.url.length()-1);

						// post mode: the form fields are appended to the url as a multipart body
						if(postMode && (url.startsWith("http://") || url.startsWith("https://"))){
								if (url.startsWith("http://")) {
									url = "post".concat(url.substring(4));
								} else if (url.startsWith("https://")) {
									url = "posts".concat(url.substring(5));
								}
								url += "?";
							// Hashtable enumeration order is unspecified, so the order of the form
							// parts may vary. Only keys that match a parameter name get a part,
							// each opened by --STZ.
							java.util.Enumeration keys = values.keys();
							String key = null;
							while(keys.hasMoreElements()){
									key = (String)keys.nextElement();
									for(int j =0; j < params.size(); j++){
											if(key.equals(ValueHolder.getName(((ValueHolder)params.elementAt(j))))){
													url += "--STZ\r\ncontent-disposition: form-data; name=\"".concat(key).concat("\"\r\n\r\n").concat((String)values.get(key)).concat("\r\n");
													break;
											}
									}
							}
							if(url.length() > 0){
									url += "--STZ--\r\n";
							}
						}
						if(url.startsWith("cmd://")){
								String command = url;
								// restore
								url = saveUrl;
								pipe.platform.handleCommand( command );
						} else {
								pipe.setPendingSource( url );
								// restore
								url = saveUrl;
						}
				}
		}

		/**
		 * Returns true on the first range whose centre, after the matrix transform, lies within
		 * both bounds of (x, y). The bounds come from FixedMath.halve applied to start for the
		 * horizontal test and to end for the vertical test.
		 */
		private boolean matches( Matrix matrix, int x, int y )
		{
			Position slot = null;
			int widthA = 0;
			int heightA = 0;
			for( int i = 0; i < this.ranges.size(); i++ ) {
				slot = (Position)this.ranges.elementAt(i);
				IntPair point = matrix.transform( slot.node );
				widthA = FixedMath.subtract(point.width, x);
				if(FixedMath.lessOrEqual(FixedMath.abs(widthA), FixedMath.halve(slot.start, 1))){
					heightA = FixedMath.subtract(point.height, y);
					if(FixedMath.lessOrEqual(FixedMath.abs(heightA), FixedMath.halve(slot.end, 1))){
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * The stream order is: node properties, an optional int32 start time, codes, an optional
		 * URL, parameters, then action records. This order must match how the stream was written.
		 */
		public static UrlRequest read( ContentPipe pipe ) throws IOException {
				UrlRequest request = new UrlRequest( pipe.context );
				pipe.readNodeProps( request );
				if( pipe.readBit() ) {
						request.startAt( pipe.readInt32() );
				}
				int code;
				// Each code is followed by a continuation bit, so at least one code is always
				// read.
				do {
						code = pipe.readBits( 8 );
						request.dirty = true;
						request.codes.addElement( new Integer( code ));
				}
				while( pipe.readBit());
				if( pipe.readBit() ) {
						request.setUrl(pipe.readString()[0]);
				}

				ValueHolder param = null;

				// The count width comes from the pipe state's e field. Each parameter is a name
				// followed by a cache reference.
				int n = pipe.readBits(pipe.getState().e);
				for( int i = 0; i < n; i++ ) {
					String name = null;
						name = pipe.readString()[0] ;
						TypedValue ref = (pipe.readCacheRef());
						param = new ValueHolder(request);
						ValueHolder.setName(param, name);
						ValueHolder.setRef(param, ref);
						if(request.params == null){
							request.params = new Vector();
						}
						request.params.addElement(param);
				}
				TypedValue pointer = null;

				// Each record has up to seven flagged parts in a fixed order, and one record can
				// add to several vectors.
				n = pipe.readBits(pipe.getState().e);
				for( int i = 0; i < n; i++ ) {
						if( pipe.readBit() ) {
								pointer = pipe.readCacheRef();
								request.dirty = true;
								if( request.disableSlots == null )
										request.disableSlots = new Vector();
								request.disableSlots.addElement( pointer );
						}
						if( pipe.readBit() ) {
								pointer = pipe.readCacheRef();
								request.dirty = true;
								if( request.enableSlots == null )
										request.enableSlots = new Vector();
								request.enableSlots.addElement( pointer );
						}
						if( pipe.readBit()) {
								pointer = pipe.readCacheRef();
								request.dirty = true;
								if( request.slots == null )
										request.slots = new Vector();
								request.slots.addElement( pointer );
						}
						if( pipe.readBit()) {
								pointer = pipe.readCacheRef();
								Matrix event = pipe.readMatrix();
								boolean pending = pipe.readBit();
								request.dirty = true;
								if( request.bindings == null )
										request.bindings = new Vector();
								Binding binding = new Binding();
								binding.event = event;
								binding.node = pointer;
								binding.ready = pending;
								request.bindings.addElement( binding );
						}
						if( pipe.readBit()) {
								// Four 12-bit values are converted with toSigned12. The first two
								// give the range centre used by matches, and the other two give
								// the start and end that its bounds come from.
								int x  = pipe.toSigned12(pipe.readBits( 12 ));
								int y  = pipe.toSigned12(pipe.readBits( 12 ));
								int z1 = pipe.toSigned12(pipe.readBits( 12 ));
								int z2 = pipe.toSigned12(pipe.readBits( 12 ));
								request.dirty = true;
								if( request.ranges == null )
										request.ranges = new Vector();
								Position range = new Position();
								range.node = new IntPair(x,y);
								range.start = z1;
								range.end = z2;
								request.ranges.addElement( range );
						}
						if( pipe.readBit()) {
							pointer = pipe.readCacheRef();
							String str = pipe.readString()[0];
							request.dirty = true;
							if( request.textBindings == null )
									request.textBindings = new Vector();
							Link link = new Link();
							link.source = pointer;
							link.text = str;
							request.textBindings.addElement( link );
						}
						if( pipe.readBit()) {
							TypedValue source = pipe.readCacheRef();
							TypedValue target = pipe.readCacheRef();
							request.dirty = true;
							if( request.linkBindings == null )
									request.linkBindings = new Vector();
							Link link = new Link();
							link.source = source;
							link.target = target;
							request.linkBindings.addElement( link );
						}
				}
				return request;
		}

		/**
		 * Stores a single byte: 1 when the node is visible, otherwise 0.
		 */
		public final byte[] saveState() {
			byte[] state = new byte[1];
			if( this.visible ) {
				state[0] = 1;
			} else {
				state[0] = 0;
			}
			return state;
		}

		/**
		 * A first byte of 0 disables the node and any other value enables it; the array needs at
		 * least one byte.
		 */
		public final void fromBytes( byte[] save_state ) {
			if( save_state[0] == 0 ){
				this.setEnabled(false);
			} else {
				this.setEnabled(true);
			}
		}

	/**
	 * Releases each cache reference read has stored, including both ends of every link binding.
	 */
	public final void release(){
		super.release();
		ValueHolder param=null;
		if( this.params != null ) {
			for( int i = 0; i < this.params.size(); i++ ) {
				param = (ValueHolder)this.params.elementAt(i);
				ContentPipe.releaseRef(ValueHolder.getRef(param));
			}
		}
		if( disableSlots != null ) {
				for( int i = 0; i < disableSlots.size() ; i++ ) {
						ContentPipe.releaseRef( (TypedValue)disableSlots.elementAt( i ));
				}
		}
		if( enableSlots != null ) {
				for( int i = 0; i < enableSlots.size() ; i++ ) {
						ContentPipe.releaseRef( (TypedValue)enableSlots.elementAt( i ));
				}
		}
		if( slots != null ) {
				for( int i = 0; i < slots.size() ; i++ ) {
						ContentPipe.releaseRef( (TypedValue)slots.elementAt( i ));
				}
		}
		if( bindings != null ) {
				for( int i = 0; i < bindings.size() ; i++ ) {
						ContentPipe.releaseRef( ((Binding)bindings.elementAt( i )).node );
				}
		}
		if( textBindings != null ) {
				for( int i = 0; i < textBindings.size() ; i++ ) {
						ContentPipe.releaseRef( ((Link)textBindings.elementAt( i )).source );
				}
		}
		if( linkBindings != null ) {
				for( int i = 0; i < linkBindings.size() ; i++ ) {
						ContentPipe.releaseRef( ((Link)linkBindings.elementAt( i )).source );
						ContentPipe.releaseRef( ((Link)linkBindings.elementAt( i )).target );
				}
		}
	}

	/**
	 * The first call creates the table and turns on post mode. A new name gets an empty
	 * placeholder, and a name already present keeps its value; save later fills in the encoded
	 * text.
	 */
	public final void addValue(String name)
	{
		if(this.values == null){
			this.values = new Hashtable();
			postMode = true;
		}
		String value = "";
		if(!values.containsKey(name)){
			values.put(name, value);
		}
	}

}
