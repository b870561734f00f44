/*
 * Records each error or informational message in arrival order and passes it at once to every
 * registered listener, so getErrors later returns both kinds, told apart by isError.
 */
package com.belretec.wrlinux.core.rpm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple object for keeping track of all errors. It will manage
 * listeners and pass along messages before keeping a copy for itself
 *
 */
public class ErrorHandler {

    public static class ErrorEntry{
        private String fMsg ;
        private boolean fError = false;
        
        public ErrorEntry(String msg, boolean error){
            setMsg(msg);
            fError = error;
        }

        public boolean isError(){ return fError;}
        
        @Override
        public String toString(){
            return getMsg();
        }

        public void setMsg(String msg) {
            this.fMsg = msg;
        }

        public String getMsg() {
            return fMsg;
        }
    }

    public interface IErrorListener{
        public void addError(String msg, boolean block);
        public void addMessage(String msg);
    }

    private List<ErrorEntry> fErrors = new ArrayList<ErrorEntry>();
    private List<IErrorListener> fListeners = new ArrayList<IErrorListener>();
    
    /**
     * Stores the entry with the error flag set; the block flag is passed only to listeners and is
     * not kept in the entry.
     */
    public void addError(String msg, boolean block){
        fErrors.add(new ErrorEntry(msg, true));
        
        // Pass on to all listeners
        Iterator<IErrorListener> nextListener = fListeners.iterator();
        // Listeners are called in registration order; a listener that adds or removes listeners
        // from inside this callback makes the ArrayList iterator throw
        // ConcurrentModificationException.
        while (nextListener.hasNext()){
            IErrorListener listener = nextListener.next();
            listener.addError(msg, block);
        }
    }

    public void addMessage(String msg){
        fErrors.add(new ErrorEntry(msg, false));
        
        // Pass on to all listeners
        Iterator<IErrorListener> nextListener = fListeners.iterator();
        while (nextListener.hasNext()){
            IErrorListener listener = nextListener.next();
            listener.addMessage(msg);
        }
    }
    
    /**
     * The iterator runs over the live list, so adding an entry during iteration throws
     * ConcurrentModificationException on the next step.
     */
    public Iterator<ErrorEntry> getErrors(){
        return fErrors.iterator();
    }
    
    public void clearErrors(){
        fErrors.clear();
    }

    public void addErrorListener(IErrorListener listener) {
        // Duplicates are detected with equals and skipped, so a listener registered twice is still
        // notified once per entry.
        if (!fListeners.contains(listener))
            fListeners.add(listener);
    }

    public void removeErrorListener(IErrorListener listener) {
        if (fListeners.contains(listener))
            fListeners.remove(listener);
    }
}
