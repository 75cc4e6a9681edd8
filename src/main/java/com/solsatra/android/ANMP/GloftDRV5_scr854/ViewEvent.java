/*
 * Event value with a label, a code and a priority; equals and hashCode compare those three and
 * ignore the public count.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public class ViewEvent
{
    public int count;
    private String label;
    private int code;
    private int priority;
    
    public ViewEvent(final String label, final int code, final int priority) 
    {
        this.count = 0;
        this.label = label;
        this.code = code;
        this.priority = priority;
    }
    
    public String getLabel() 
    {
        return this.label;
    }
    
    @Override
    public boolean equals(final Object obj) 
    {
        // equals is false whenever either label is null, even when an event with a null label is
        // compared with itself.
        if (obj != null && obj  instanceof ViewEvent) 
        {
            final ViewEvent event = (ViewEvent)obj;
            return event.code == this.code && event.priority == this.priority 
                    && event.label != null && event.label.equals(this.label);
        }
        return false;
    }
    
    @Override
    public int hashCode() 
    {
        // Example: code 2, priority 5 and a null label give 31*67 = 2077.
        int result = 31 * this.code + this.priority;
        return 31 * result + (this.label != null ? this.label.hashCode() : 0);
    }
}
