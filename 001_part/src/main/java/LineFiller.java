/**
 * Fills a polygon, given as parallel x and y vertex arrays, by sending one horizontal drawLine per
 * covered row to a DeviceBridge. fillPolygon first counts changes of vertical direction around the
 * outline. A y-monotonic outline is turned by plotSpan into two per-row tables of x coordinates,
 * clipped to the device buffer and drawn. Any other outline goes through an edge list sorted by
 * top y and an x-sorted active list whose edges are filled in consecutive pairs. Both paths step x
 * with integer error terms and leave each span's right end undrawn. All working storage is static
 * and reused, so initPools must run before the first fill and only one fill may run at a time.
 */
public final class LineFiller
{
   /**
    * Set at the start of each fill and used for buffer size and drawing.
    */
   private static DeviceBridge glf_dev;
   /**
    * Edges the scan has not reached yet, sorted by top y, then by x.
    */
   private static Edge edgeHead;
   /**
    * Edges crossing the current scan row, kept sorted by x so that consecutive pairs bound filled
    * spans.
    */
   private static Edge activeHead;
   /**
    * Reused Edge objects; the general path grows the pool to at least the vertex count and never
    * shrinks it.
    */
   private static Edge[] edgePool;
   /**
    * Per-row x of one chain, where index 0 is the top vertex row; grown when a polygon is taller
    * than the current length.
    */
   private static int[] leftSpans;
   private static int[] rightSpans;
   /**
    * Row count of the current monotonic fill, ym_max - ym; the bottom vertex row itself gets no
    * entry.
    */
   private static int spanRange;
   /**
    * Next table row plotSpan writes; reset to 0 before each chain so both chains start at the top
    * row.
    */
   private static int spanIndex;
   
   /**
    * Must run before fillPolygon, which reads these arrays' lengths; the sizes are only starting
    * capacities.
    */
   public static final void initPools()
   {
       edgePool = new Edge[5];
       for (int i = 0; i < edgePool.length; i++)
           edgePool[i] = new Edge();
          
       leftSpans = new int[10];
       rightSpans = new int[10];
   }
   
   public static final void fillPolygon(DeviceBridge p_glf, int[] p_xVertices, int[] p_yVertices, int p_nPoints)
   {
       int ym, ym_max;
       Edge edges[] = edgePool;
       int epCount = 0;
       glf_dev = p_glf;

       // If the polygon is monotonic in y, fill it from two span tables.
       // Otherwise, fall back to the more general active edge list.
       boolean monotonic = true;
       // With three or fewer vertices the outline cannot change direction more than twice, so the
       // span-table path is taken.
       if (p_nPoints < 4)
           monotonic = true;
       else
       {
           // Starts from the closing edge (last vertex to first), with the same
           // previous-minus-next sign rule as the loop below.
           int direction = sign(
                                   p_yVertices[p_nPoints - 1] - p_yVertices[0]);
           int turns = 0;
           int i = 0;
           // Skips flat edges until a nonzero direction is found; the update computes the
           // direction at i before incrementing i.
           for (;
                          direction == 0 && i < p_nPoints - 1;
                          direction = sign(
                                  p_yVertices[i] -
                                  p_yVertices[i + 1]), i++)
              ;
           // If the search used up every edge, there is no change of direction left to count.
           if (i == p_nPoints - 1)
               monotonic = true;
           else
               for (;;)
               {
                  int newDirection;
                  // Flat edges neither end nor change a run; more than two counted changes mean
                  // the outline is not y-monotonic.
                  if ((newDirection = sign(p_yVertices[i] - p_yVertices[i + 1])) != 0)
                      if (newDirection != direction)
                      {
                          direction = newDirection;
                          turns++;
                          if (turns > 2)
                          {
                              monotonic = false;
                              break;
                          }
                      }
                  i++;
                  if (i >= p_nPoints - 1)
                  {
                      monotonic = true;
                      break;
                  }
               }
       }
       
       if (monotonic)
       {
           int count = p_nPoints;
           int[] ys = p_yVertices;
           int[] xs = p_xVertices;
           int[] lefts = leftSpans;
           int[] rights = rightSpans;

           if (count != 0)
           {
               // Strict comparisons keep the first vertex found with the smallest or largest y.
               int maxIndex = 0;
               int minIndex = 0;
               ym = ym_max = ys[0];
               for (int i = 1; i < count; i++)
               {
                   if (ys[i] < ym)
                   {
                       minIndex = i;
                       ym = ys[i];
                   }
                   else if (ys[i] > ym_max)
                   {
                       maxIndex = i;
                       ym_max = ys[i];
                   }
               }
               // Example: ys {2, 5, 9} gives 7 rows, 2 through 8; a flat polygon gives 0 and draws
               // nothing.
               LineFiller.spanRange = ym_max - ym;
               int range = LineFiller.spanRange;
               if (LineFiller.spanRange > 0)
               {
                   int top = ym;
                   // Each chain writes exactly range rows, so both tables need at least that many
                   // entries.
                   if (range > lefts.length)
                   {
                       LineFiller.leftSpans = lefts = new int[range];
                       LineFiller.rightSpans = rights = new int[range];
                   }
                   // Walk both chains from the top vertex down to the bottom one
                   LineFiller.spanIndex = 0;
                   int next = minIndex;
                   int current = minIndex;
                   do
                   {
                       // Walks indices downward, wrapping from 0 to count-1, until the bottom
                       // vertex; each edge appends its rows at spanIndex.
                       next = (next - 1 + count) % count;
                       plotSpan(lefts, rights, xs[current], ys[current], xs[next], ys[next], 1, 0);
                       current = next;
                    } while (next != maxIndex);

                    LineFiller.spanIndex = 0;
                    next = current = minIndex;
                    do
                    {
                        // The second chain walks indices upward from the same top vertex.
                        next = (next + 1) % count;
                        plotSpan(lefts, rights, xs[current], ys[current], xs[next], ys[next], 0, 0);
                        current = next;
                    }  while (next != maxIndex);

                    ym = top;
                    int[] p_gl = rights;
                    int[] spanStarts = lefts;
                    int row;
                    int width = glf_dev.getBufferWidth();
                    int height = glf_dev.getBufferHeight();
                    range = LineFiller.spanRange;
                    int first = 0;
                    int last = range - 1;
                    // The polygon covers rows ym to ym+range-1; if none fall in the buffer there
                    // is nothing to draw.
                    if (ym >= height || ym + range <= 0)
                        return;
                    // Example: ym 95, range 10, height 100 gives last = 9 - 5 = 4, so rows 95 to
                    // 99 are drawn.
                    if (ym + range > height)
                        last -= ym + range - height;
                    if (ym < 0)
                    {
                        // Skips table rows above the buffer and starts drawing at row 0.
                        first = -ym;
                        ym = 0;
                    }
                    for (row = first; row <= last; row++,ym++)
                    {
                        // Which chain is on the left depends on winding order, so each row is
                        // reordered on its own.
                        if (spanStarts[row] > p_gl[row])
                        {
                            ym_max = spanStarts[row];
                            spanStarts[row] = p_gl[row];
                            p_gl[row] = ym_max;
                        }
                        // Skips spans wholly off either side of the buffer and empty spans.
                        if (spanStarts[row] >= width ||
                                p_gl[row] < 0 ||
                                spanStarts[row] == p_gl[row])
                            continue;
                        if (spanStarts[row] < 0)
                            spanStarts[row] = 0;
                        // The right value is exclusive; example: 3 and 7 draw pixels 3 to 6, and a
                        // right value past width is cut to width.
                        if (p_gl[row] - 1 >= width)
                            p_gl[row] = width;
                        glf_dev.drawLine(spanStarts[row], ym, p_gl[row] - 1, ym);
                    }
                }
            }
            return;
        }

        // Fewer than three vertices enclose no area.
        if (p_nPoints < 3)
            return;
        if (edges.length < p_nPoints)
        {
            int oldLength = edgePool.length;
            edges = new Edge[p_nPoints];
            // Copies the existing edges so that only the extra slots need new objects.
            System.arraycopy(edgePool, 0, edges, 0, edgePool.length);
            edgePool = null;
            for (int i = oldLength; i < edges.length; i++)
                edges[i] = new Edge();
            edgePool = edges;
        }
        edgeHead = null;
        int ny = epCount;
        // Build the edge list sorted by top y, then by x
        for (int nx = p_nPoints; --nx >= 0; )
        {
            // Vertex nx is joined to vertex nx-1, and vertex 0 to the last vertex, so every edge
            // of the closed outline is visited once.
            int x0 = p_xVertices[nx];
            int y0 = p_yVertices[nx];
            int x1;
            int y1;
            if (nx != 0)
            {
                x1 = p_xVertices[nx - 1];
                y1 = p_yVertices[nx - 1];
            }
            else
            {
                x1 = p_xVertices[p_nPoints - 1];
                y1 = p_yVertices[p_nPoints - 1];
            }
            int edgeHeight;
            // Orients each edge top-down so that stepping always runs toward larger y.
            if (y0 > y1)
            {
                int swap = x1;
                x1 = x0;
                x0 = swap;
                swap = y1;
                y1 = y0;
                y0 = swap;
            }
            // Horizontal edges are dropped; the rows they lie on are bounded by the edges next to
            // them.
            if ((edgeHeight = y1 - y0) == 0)
                continue;
            Edge newEdge;
            // ny counts pool slots in use; there are at most p_nPoints edges, which the grown pool
            // covers.
            newEdge = edges[ny++];
            int dx;
            newEdge.dir = (dx = x1 - x0) > 0 ? 1 : -1;
            int absDx = Math.abs(dx);
            newEdge.x = x0;
            newEdge.yTop = y0;
            newEdge.remaining = edgeHeight;
            newEdge.divisor = edgeHeight;
            // Leftward edges start with a bias of -height+1, the same rule plotSpan uses.
            if (dx >= 0)
                newEdge.error = 0;
            else
                newEdge.error = -newEdge.remaining + 1;
            // Example: (0,0) to (7,3) gives xStep 2 and errorStep 1, and the scan visits x = 0, 3,
            // 5 on rows 0, 1, 2.
            if (edgeHeight >= absDx)
            {
                newEdge.xStep = 0;
                newEdge.errorStep = absDx;
            }
            else
            {
                newEdge.xStep = absDx / edgeHeight * newEdge.dir;
                newEdge.errorStep = absDx % edgeHeight;
            }
            Edge previous = null;
            Edge current;
            // Stops at the first edge that starts lower, or on the same row at equal or larger x,
            // so equal edges go before the existing ones.
            for (current = edgeHead;
                    current != null &&
                    current.yTop <= y0 &&
                    (current.yTop != y0 ||
                     current.x < x0);
                    current = current.next)
                previous = current;
            newEdge.next = current;
            if (previous == null)
                edgeHead = newEdge;
            else
                previous.next = newEdge;
        }
        activeHead = null;
        // The scan starts at the top row of the topmost edge, and y then visits every row, so each
        // edge's top row is reached.
        int y = edgeHead.yTop;
        while (edgeHead != null || activeHead != null)
        {
            int scanY = y;
            Edge newActive = edgeHead;
            Edge firstCandidate = newActive;
            // Moves every pending edge that starts on this row into the active list; these come
            // off the pending list already in x order.
            if (newActive != null && newActive.yTop == scanY)
            {
                for (; newActive.next != null && newActive.next.yTop == scanY;
                        newActive = newActive.next);
                edgeHead = newActive.next;
                newActive.next = null;
                if (activeHead == null)
                    activeHead = firstCandidate;
                else
                {
                    // Merges two x-sorted lists; current only moves forward because the candidates
                    // are sorted too.
                    Edge current = activeHead;
                    Edge previous = null;
                    while (firstCandidate != null)
                    {
                        while (current != null &&
                                current.x < firstCandidate.x)
                        {
                            previous = current;
                            current = current.next;
                        }
                        Edge following = firstCandidate.next;
                        if (previous == null)
                            activeHead = firstCandidate;
                        else
                            previous.next = firstCandidate;
                        previous = firstCandidate;
                        firstCandidate.next = current;
                        firstCandidate = following;
                    }
                }
            }
            Edge rightEdge;
            // Even-odd fill: edges 1-2, 3-4 and so on bound spans, and each span's right end is
            // left undrawn.
            for (Edge leftEdge = activeHead; leftEdge != null; leftEdge = rightEdge.next)
            {
                int xStart = leftEdge.x;
                rightEdge = leftEdge.next;
                int xEnd = rightEdge.x;
                glf_dev.drawLine(xStart, scanY, xEnd - 1, scanY);
            }
            Edge edge = activeHead;
            Edge prevEdge = null;
            // An edge is removed after height rows, so it covers rows yTop to yTop+height-1 and a
            // vertex shared by two edges is not counted twice.
            while (edge != null)
                if (--edge.remaining == 0)
                {
                    if (prevEdge == null)
                        edge = activeHead =edge.next;
                    else
                        edge = prevEdge.next = edge.next;
                }
                else
                {
                    // Adds the whole step, then one more unit whenever the error term turns
                    // positive, after which the error is pulled back by the height.
                    edge.x +=edge.xStep;
                    edge.error +=edge.errorStep;
                    if (edge.error > 0)
                    {
                        edge.x +=edge.dir;
                        edge.error -=edge.divisor;
                    }
                    prevEdge = edge;
                    edge = edge.next;
                }
            // y moves down one row per pass either way; the loop ends only when both lists are
            // empty.
            if (activeHead == null)
                y++;
            else
            {
                // Keep the active edges sorted by x
                boolean swapped;
                // Edges that cross change their x order, so a bubble sort restores it before the
                // next row is drawn.
                do
                {
                    swapped = false;
                    Edge before = null;
                    edge = activeHead;
                    while (edge.next != null)
                        if (edge.x > edge.next.x)
                        {
                            Edge after = edge.next.next;
                            if (before != null)
                            {
                                before.next = edge.next;
                                before.next.next = edge;
                                // before moves onto the edge that moved forward, and edge is then
                                // compared with its new next.
                                before = before.next;
                            }
                            else
                            {
                                before = activeHead = edge.next;
                                before.next = edge;
                            }
                            edge.next = after;
                            swapped = true;
                        }
                        else
                        {
                            before = edge;
                            edge = edge.next;
                        }
                } while (swapped);
                y++;
            }
        }

        // Clears links so no pooled edge keeps a chain into the next call.
        for (int i = 0; i < p_nPoints; i++)
            edges[i].next = null;

        activeHead = null;
        edgeHead = null;
    }
   
   /**
    * Returns -1, 0 or 1 from the sign of value.
    */
   private static final int sign(int value)
   {
    if (value > 0)
        return 1;
    
    if (value < 0)
        return -1;
    else
        return 0;
   }

   // Stores the x coordinate of every row of the edge (x0,y0)-(x1,y1) into
   // the left (side == 1) or right span table.
   private static final void plotSpan(int[] lefts,
                            int[] rights,
                            int x0,
                            int y0,
                            int x1,
                            int y1,
                            int side,
                            int reserved)
   {
       // Starting from spanIndex lets consecutive edges of one chain append their rows in order.
       int index = spanIndex;
    int dx;
    int step = (dx = x1 - x0) > 0 ? 1 : -1;
    int dy;
    // Edges going up or flat write nothing, so only downward edges of a chain fill rows.
    if ((dy = y1 - y0) <= 0)
        return;
    int absDx;
    // A vertical edge repeats x0 for each of its dy rows.
    if ((absDx = Math.abs(dx)) == 0)
    {
        int remaining = dy;
        while (remaining-- > 0)
        {
           if (side == 1)
               lefts[index] = x0;
           else
               rights[index] = x0;
           index++;
        }
    }
    else if (absDx == dy)
    {
        // Slope of exactly one: x moves one unit per row.
        int remaining = dy;
        while (remaining-- > 0)
        {
           if (side == 1)
               lefts[index] = x0;
           else
               rights[index] = x0;
           x0 += step;
           index++;
        }
    }
    else if (dy > absDx)
    {
        // Steep edge example: (0,0) to (2,5) writes 0, 1, 1, 2, 2; from (2,0) to (0,5) the bias
        // writes 2, 2, 2, 1, 1.
        int error = (dx >= 0) ? 0 : -dy + 1;
        int remaining = dy;
        while (remaining-- > 0)
        {
           if (side == 1)
               lefts[index] = x0;
           else
               rights[index] = x0;
           error += absDx;
           if (error > 0)
           {
               x0 += step;
               error -= dy;
           }
           index++;
        }
    }
    else
    {
           // Shallow edge: the same whole-step-plus-remainder stepping as the general path's
           // edges.
           int xStep = absDx / dy * step;
        int errorStep = absDx % dy;
        int error = (dx >= 0) ? 0 : -dy + 1;
        int remaining = dy;
        while (remaining-- > 0)
        {
           if (side == 1)
               lefts[index] = x0;
           else
               rights[index] = x0;
           x0 += xStep;
           error += errorStep;
           if (error > 0)
           {
               x0 += step;
               error -= dy;
           }
           index++;
        }
    }
    // Saves the cursor so the next edge of the chain continues on the next row.
    spanIndex = index;
    return;
    }
   
}
