final class ValueHolder
{

    // field for the typed value
    private TypedValue ref = null;

    private String name = null;

    // private constructor.
   private ValueHolder(){}


}
