/*
 * Splits an iterated list into columns by rendering its body only at the first item of each
 * section (mode "start") or at the last item of each section (mode "end"). On the parent's first
 * item it computes the section length from the parent array length and the max and min attributes.
 * Later items reuse that interval, so the parent's loop index must start at zero.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders body if the current item starts (mode "start") or ends
 * (mode "end") a section of the split table.
 * 
 *
 */
public class SplitTableTag extends IterationItemTag
{
    protected static final String CLASS = SplitTableTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    String mode = "start";
    int interval = -1;
    int max;
    int min;

    public void setMax(int max)
    {
        this.max = max;
    }
    
    public void setMin(int min)
    {
        this.min = min;
    }
    
    public void setMode(String mode)
    {
        this.mode = mode;
    }
    
    public void prepare()
    {
        super.prepare();
        ArrayIteratorTag parent = (ArrayIteratorTag)getIteratorParent();

        // Example: 25 items with max 10 need three columns, since 25/2 is 12 but 25/3 is 8, so the
        // interval is 8 unless min is larger. With 25 items and max 30 the interval stays -1 and
        // the whole list is one section.
        int totalLength = parent.array.length;
        if(totalLength > max)
        {
            int numCols = 2; // Begin at two columns
            while(totalLength / numCols > max)
            {
                ++numCols;
            }
            // Integer division can leave a remainder: 25 items with interval 8 start sections at
            // 0, 8, 16 and 24, so the remainder forms a fourth section of one item.
            interval = totalLength / numCols;
            if(interval < min)
            {
                interval = min;
            }
        }
        
        logger.logp(Level.FINER,CLASS,"doInitBody","",new Object[] {
                new Integer(max),
                new Integer(min),
                new Integer(totalLength),
                new Integer(interval)});
    }

    public int doStartTag()
    {
        ArrayIteratorTag parent = (ArrayIteratorTag)getIteratorParent();
        int index = parent.getLoopStatus().getIndex();
        if(index == 0)
        {
            prepare();
        }
        int renderBody = SKIP_BODY;
        
        // Any mode other than "start" is treated as end mode.
        if(mode.equals("start"))
        {
            if(index == 0)
            {
                renderBody = EVAL_BODY_INCLUDE; // First row
            }
            else if(interval > 0 && (index % interval) == 0)
            {
                renderBody = EVAL_BODY_INCLUDE; // Start of a new interval
            }
        }
        else if(index == parent.array.length-1 || (interval > 0 && ((index + 1) % interval) == 0))
        {
            // End-mode: end on last row or at the end of an interval
            logger.logp(Level.FINER,CLASS,"doStartTag","Mode end",new Object[] {
                    new Integer(index),
                    new Integer(interval),
                    new Integer(parent.array.length)
            });
            renderBody = EVAL_BODY_INCLUDE;
        }
        
        return renderBody;
    }

}
