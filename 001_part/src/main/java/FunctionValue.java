public final class FunctionValue extends Value {
    public  byte[] code = null;
    public  byte[] constants = null;
    public  byte[] handlers = null;
    public  RegisterFile info;

    public FunctionValue(RegisterFile info) {
	this.info = info;
	// Functions are never reused as result targets.
	super.refCount = -1;
    }

    /**
   * Invokes this function with the arguments data[a] .. data[a + count - 1].
   * A new interpreter is loaded with this function's code and made the current
   * frame of the context; the arguments are copied into its registers and their
   * reference counts raised while it runs. Afterwards the reference counts are
   * lowered again and the previous frame is restored. If the function fails,
   * its exception is passed on to the previous frame before rethrowing.
   * @param context    the context to execute the function in
   * @param data      the array holding the arguments
   * @param a         the index of the first argument in data
   * @param count     the number of arguments provided
   */  
    public final void invoke(Context context, Value[] data, int a, int count) throws ScriptException {
        final int next = a + count;
      Value[] registers;
      
      // check basic requirements
      if (this.code == null) return;
      
      BytecodeInterpreter interpreter = new BytecodeInterpreter(context);
      
      interpreter.load(this.code, this.constants, this.handlers, this.info);

      // install the new frame, remembering the previous one
      final BytecodeInterpreter save = context.frame;
      context.frame = interpreter;

      // retrieve the register's file
      registers = interpreter.registers;
      
      // The frame is put back here because the finally block below is not yet active. Code 4 is
      // 'Bad argument'.
      if (!(registers.length >= count)) {
        context.frame = save;
        throw new ScriptException(4, -1);
      }
      
      // assign arguments to registers
      for (int index = a; index < next; index++) {
        registers[index - a] = data[index];
        // Values at -1 are never reusable, so they are left uncounted.
        if (registers[index - a].refCount != -1) registers[index - a].refCount++;
      }

      try {
			interpreter.execute();
       } catch (ScriptException e) {
	    // The callee's exception is handed to the calling frame before the rethrow.
	    save.exception = interpreter.exception;
	    throw e;
      } finally {
        // clean up
        for (int index = a; index < next; index++) {
          // Undoes the increments above with the same -1 test, on both normal and failing exits.
          if (data[index].refCount != -1) data[index].refCount--;
        }
	context.frame = save;
       }
    }
};
