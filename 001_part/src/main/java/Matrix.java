/**
 * A 2×3 affine transform stored as six public int entries, with an implied bottom row of 0 0 1,
 * and combined through FixedMath operations. Static methods compose two transforms, blend them
 * entry by entry, or copy one into another, always writing into a caller-supplied result.
 * getTranslation and transform return one shared static IntPair, and multiply works through one
 * shared static array, so that state is overwritten by each call on any instance.
 */
public final class Matrix {

		public int xx;
		public int xy;
		public int xz;
		public int yx;
		public int yy;
		public int yz;
		/**
		 * Reused by getTranslation and transform; a returned pair is only valid until the next
		 * call to either method on any Matrix, so callers must read or copy it first.
		 */
		private static IntPair scratchVector2D = new IntPair(0,0);
		/**
		 * Holds all six products in multiply before any are written back, which lets result be the
		 * same object as matrix1 or matrix2.
		 */
		private static int [] scratchVector = new int[6];

		private Matrix() {
				;
		}

		public Matrix( int _xx, int _xy, int _xz, int _yx, int _yy, int _yz ){
				this.xx=_xx;this.xy=_xy;this.xz=_xz;
				this.yx=_yx;this.yy=_yy;this.yz=_yz;
		}

		public Matrix(Matrix matrix){
			this.xx=matrix.xx;this.xy=matrix.xy;this.xz=matrix.xz;
			this.yx=matrix.yx;this.yy=matrix.yy;this.yz=matrix.yz;
		}

		/**
		 * Returns the shared scratch pair, not a new object.
		 */
		public final IntPair getTranslation() {
				scratchVector2D.width = this.xz;
				scratchVector2D.height = this.yz;
				return scratchVector2D;
		}

		/**
		 * Computes matrix1 × matrix2 as affine transforms, so applying result equals applying
		 * matrix2 first and then matrix1; matrix1's translation is added unscaled because of the
		 * implied 0 0 1 row.
		 */
		public static void multiply( Matrix matrix1, Matrix matrix2, Matrix result ){
			scratchVector[0] = FixedMath.multiply(matrix1.xx, matrix2.xx);
			scratchVector[0] = FixedMath.add(scratchVector[0], FixedMath.multiply(matrix1.xy, matrix2.yx));
			scratchVector[1] = FixedMath.multiply(matrix1.xx, matrix2.xy);
			scratchVector[1] = FixedMath.add(scratchVector[1], FixedMath.multiply(matrix1.xy, matrix2.yy));
			scratchVector[2] = FixedMath.multiply(matrix1.xx, matrix2.xz);
			scratchVector[2] = FixedMath.add(scratchVector[2], FixedMath.multiply(matrix1.xy, matrix2.yz));
			scratchVector[2] = FixedMath.add(scratchVector[2], matrix1.xz);

			scratchVector[3] = FixedMath.multiply(matrix1.yx, matrix2.xx);
			scratchVector[3] = FixedMath.add(scratchVector[3], FixedMath.multiply(matrix1.yy, matrix2.yx));
			scratchVector[4] = FixedMath.multiply(matrix1.yx, matrix2.xy);
			scratchVector[4] = FixedMath.add(scratchVector[4], FixedMath.multiply(matrix1.yy, matrix2.yy));
			scratchVector[5] = FixedMath.multiply(matrix1.yx, matrix2.xz);
			scratchVector[5] = FixedMath.add(scratchVector[5], FixedMath.multiply(matrix1.yy, matrix2.yz));
			scratchVector[5] = FixedMath.add(scratchVector[5], matrix1.yz);
			result.xx = scratchVector[0];
			result.xy = scratchVector[1];
			result.xz = scratchVector[2];
			result.yx = scratchVector[3];
			result.yy = scratchVector[4];
			result.yz = scratchVector[5];
		}

		/**
		 * Builds a transform with 4096 on the diagonal and zero elsewhere; each call returns a new
		 * object.
		 */
		public static Matrix identity(){
			Matrix matrix = new Matrix();
			matrix.xx = 4096;
			matrix.xy = 0;
			matrix.xz = 0;
			matrix.yx = 0;
			matrix.yy = 4096;
			matrix.yz = 0;
			return matrix;
		}

		public final void setTranslation( IntPair xy ){
				this.xz = xy.width;
				this.yz = xy.height;
		}

		/**
		 * Overwrites only the diagonal, leaving xy and yx untouched, so any shear stays in place.
		 */
		public final void setScale( IntPair xy ){
				this.xx = xy.width;
				this.yy = xy.height;
		}

		/**
		 * Maps a point as (xx·w + xy·h + xz, yx·w + yy·h + yz), returning the shared scratch pair.
		 */
		public final IntPair transform( IntPair node ){
				scratchVector2D.width = FixedMath.multiply(this.xx, node.width);
				scratchVector2D.width = FixedMath.add(scratchVector2D.width, FixedMath.multiply(this.xy, node.height));
				scratchVector2D.width = FixedMath.add(scratchVector2D.width, this.xz);
				scratchVector2D.height = FixedMath.multiply(this.yx, node.width);
				scratchVector2D.height = FixedMath.add(scratchVector2D.height, FixedMath.multiply(this.yy, node.height));
				scratchVector2D.height = FixedMath.add(scratchVector2D.height, this.yz);
				return scratchVector2D;
		}

       public final String toString() {
			java.lang.StringBuffer buffer = new java.lang.StringBuffer();
			// Shifting left then unsigned right clears the sign bit, so a hash of -1 prints as
			// 7fffffff rather than a negative hex string.
			buffer.append(getClass().getName() + "." + Integer.toString(hashCode()<<1>>>1, 16));
			buffer.append("[\n");
			buffer.append("    ");
			buffer.append("XX=" + FixedMath.toDecimalString(xx));
			buffer.append(", XY=" + FixedMath.toDecimalString(xy));
			buffer.append(", XZ=" + FixedMath.toDecimalString(xz));
			buffer.append("\n");
			buffer.append("YX=" + FixedMath.toDecimalString(yx));
			buffer.append(", YY=" + FixedMath.toDecimalString(yy));
			buffer.append(", YZ=" + FixedMath.toDecimalString(yz));
			buffer.append("\n");
			buffer.append("]");
			return buffer.toString();
	   }

	   /**
	    * Weights matrix1 by time and matrix2 by one minus time, so time equal to
	    * FixedMath.toFixed(1) yields matrix1 and zero yields matrix2. Each result field is written
	    * only after its own inputs are read, so result may be either input.
	    */
	   public static void interpolate (int time, Matrix matrix1, Matrix matrix2, Matrix result)
	   {
		int mtime = FixedMath.subtract(FixedMath.toFixed(1), time);

		// Entries that are equal in both inputs are copied unchanged, so they are never altered by
		// fixed-point rounding.
		if( matrix1.xx != matrix2.xx )
		{
			result.xx = FixedMath.add(FixedMath.multiply(matrix1.xx,time),
														FixedMath.multiply(mtime,matrix2.xx));
		}
		else
		{
			result.xx = matrix1.xx;
		}
		if( matrix1.xy != matrix2.xy )
		{
			result.xy = FixedMath.add(FixedMath.multiply(matrix1.xy,time),
														FixedMath.multiply(mtime,matrix2.xy));
		}
		else
		{
			result.xy = matrix1.xy;
		}
		if( matrix1.xz != matrix2.xz )
		{
			result.xz = FixedMath.add(FixedMath.multiply(matrix1.xz,time),
														FixedMath.multiply(mtime,matrix2.xz));
		}
		else
		{
			result.xz = matrix1.xz;
		}
		if( matrix1.yx != matrix2.yx )
		{
			result.yx = FixedMath.add(FixedMath.multiply(matrix1.yx,time),
														FixedMath.multiply(mtime,matrix2.yx));
		}
		else
		{
			result.yx = matrix1.yx;
		}
		if( matrix1.yy != matrix2.yy )
		{
			result.yy = FixedMath.add(FixedMath.multiply(matrix1.yy,time),
														FixedMath.multiply(mtime,matrix2.yy));
		}
		else
		{
			result.yy = matrix1.yy;
		}
		if( matrix1.yz != matrix2.yz )
		{
			result.yz = FixedMath.add(FixedMath.multiply(matrix1.yz,time),
														FixedMath.multiply(mtime,matrix2.yz));
		}
		else
		{
			result.yz = matrix1.yz;
		}

	   }

	   /**
	    * The destination comes first, the opposite of the usual source-then-target order.
	    */
	   public static void copy (Matrix to, Matrix from)
	   {
		to.xx = from.xx;
		to.xy = from.xy;
		to.xz = from.xz;
		to.yx = from.yx;
		to.yy = from.yy;
		to.yz = from.yz;
	   }
}
