/*
 * Holds a label, an index and a priority, with equality and hashing over those three values. The
 * public mutable state field is excluded from both.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class LabelItem {
   
	private String 	label;
    private int 	index;
    private int 	priority;
    public int 		state		= 0;
    
    /**
     * 
     * @param label the label for this item
     */
    public LabelItem(String label, int bitmapResourceId, int priority){    	    	
    	this.label		= label;
        // The bitmapResourceId argument is stored as the index that getIndex returns.
        this.index 		= bitmapResourceId;
        this.priority	= priority;
    }
    
    public String getLabel(){
    	return label;
    }
    
    public int getIndex(){
        return index;
    }
    
    @Override
    public boolean equals(Object o) {
 	
    	if (o==null || !(o instanceof LabelItem))
    		return false;
    	
    	LabelItem t = (LabelItem)o;
    	
    	// Index and priority must match before the labels are compared.
    	if (t.index != index || t.priority != priority)
    		return false;
    	
    	if (t.label==null || !t.label.equals(label))
    		return false;
    	
    	return true;
    }

    @Override
    public int hashCode() {
    	// Combines the three values in the same way equals compares them. For example, index 2,
    	// priority 3 and a null label give 31*(62+3) = 2015.
    	return 31 * (31 * index + priority) + (label != null ? label.hashCode() : 0);
    }
    
    
}
