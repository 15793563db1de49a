public final class DelegatingNode extends Value
{
  public ProtocolHandler target;

  public DelegatingNode(ProtocolHandler handler)
  {
    target = handler;
  }

  public final Value asInstance() throws ScriptException
  {
    return target.getResponse();
  }

  public final boolean contains(Value key) throws ScriptException
  {
    return target.accept(key);
  }

  public final Value getElement(int index) throws ScriptException
  {
    return ProtocolHandler.getDefaultResponse();
  }

  public final void setElement(Value key, int index) throws ScriptException
  {
    ProtocolHandler.reset();
  }

  public final Value decode(int hash, byte[] bytes, int offset, int length)
  {
    try
    {
      return target.send(hash, bytes, offset, length);
    }
    catch (Throwable ex)
    {
      // A ScriptException from send leaves with code 20; any other throwable passes through
      // unchanged.
      if (ex instanceof ScriptException)
      {
        ((ScriptException) ex).code = 20;
      }
      // rethrow never returns; the throw only tells the compiler that this path ends.
      throw rethrow(ex);
    }
  }

  public final void execute(Context context, IndexValue method, Value[] arguments,
                            int base) throws ScriptException
  {
    try
    {
      target.process(context, method, arguments, base);
    }
    catch (IndexOutOfBoundsException ex)
    {
      throw new ScriptException(27, -1);
    }
    catch (ClassCastException ex)
    {
      throw new ScriptException(22, -1);
    }
  }

  // rethrows any throwable, checked or not, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
