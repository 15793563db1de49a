final class ValueHolder
{

    // field for the typed value
    private TypedValue ref = null;

    private String name = null;

    // the UrlRequest that holds this parameter
   ValueHolder(UrlRequest outer){}

   static String getName(ValueHolder holder) { return holder.name; }

   static void setName(ValueHolder holder, String name) { holder.name = name; }

   static TypedValue getRef(ValueHolder holder) { return holder.ref; }

   static void setRef(ValueHolder holder, TypedValue ref) { holder.ref = ref; }


}
