/*
 * Lazily created singleton holding two lists of PushedItem. listen holds the ports that pages
 * registered through regPushPort. push holds items received through addItem, one per port. Methods
 * that touch the lists synchronize on the instance and also on the list itself. Lists are created
 * on first use, and clear() drops both, so the next add recreates them. stopPush and stopPushEx
 * only send packets and change no state.
 */
package fentario.android.push;

import java.util.LinkedList;

import fentario.android.common.Util;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;

public class PushProxy {
    private static PushProxy ins = null;

    private LinkedList<PushedItem> push = null;

    private LinkedList<PushedItem> listen = null;

    private PushProxy() {

    }

    public final static PushProxy i() {
        if (ins == null) {
            ins = new PushProxy();
        }

        return ins;
    }

    /**
     * True only when a page has registered this port through regPushPort.
     */
    public final synchronized boolean onListen(String port) {
        if (listen!=null) {
            synchronized(listen) {
                for (PushedItem i : listen) {
                    if (Util.stringEqual(i.port, port)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final synchronized void addItem(PushedItem i) {
        if (push == null) {
            push = new LinkedList<PushedItem>();
            push.add(i);
            return;
        }

        // An item for a port already held is merged into the old one: openUrl is always replaced,
        // iconUrl only when non-null, and the incoming item is cleared.
        PushedItem old = getPushByPort(i.port);

        synchronized(push) {
            if (old == null) {
                push.add(i);
            } else {
                old.openUrl = i.openUrl;

                if (i.iconUrl != null) {
                    old.iconUrl = i.iconUrl;
                }

                i.clear();
            }
        }
    }

    public final synchronized void regPushPort(String pageUrl, String port, String icon) {
        if (port == null || pageUrl == null) {
            return;
        }
        
        // Re-registering a port updates the entry in place, so each port appears once in listen;
        // here the icon is replaced even by null.
        PushedItem exist = getListeningByPort(port);
        
        if (exist != null) {
            exist.openUrl = pageUrl;
            exist.iconUrl = icon;
            return;
        }
        
        PushedItem added = new PushedItem(pageUrl, icon, port, null);
        
        if (listen==null) {
            listen = new LinkedList<PushedItem>();
        }
        
        synchronized(listen) { listen.add(added); }
    }

    public final synchronized void unregPort(String pageUrl) {
        if (pageUrl==null) { return; }
        if (listen==null) { return; }
        
        synchronized(listen) {
            // Only the first entry for the page is removed; the break is needed because continuing
            // the for-each after remove would throw ConcurrentModificationException.
            for (PushedItem i : listen) {
                if (Util.stringEqual(i.openUrl, pageUrl)) {
                    listen.remove(i);
                    i.clear();
                    break;
                }
            }
        }
    }

    private final PushedItem getPushByPort(String port) {
        if (push == null) {
            return null;
        } else if (port == null) {
            return null;
        }
        synchronized(push) {
            for (PushedItem i : push) {
                if (Util.stringEqual(i.port, port)) {
                    return i;
                }
            }
        }
        return null;
    }

    private final PushedItem getListeningByPort(String port) {
        if (listen == null) {
            return null;
        }
        synchronized(listen) {
            for (PushedItem i : listen) {
                if (Util.stringEqual(i.port, port)) {
                    return i;
                }
            }
        }
        return null;
    }

    public final synchronized void clear() {
        if (push != null) {
            synchronized(push) {
                // Items are cleared as well as the lists, so any code still holding one sees null
                // fields.
                for (PushedItem i : push) {
                    i.clear();
                }
                push.clear();
            }
        }

        push = null;

        if (listen!=null) {
            synchronized(listen) {
                for (PushedItem i : listen) {
                    i.clear();
                }
                listen.clear();
            }
        }

        listen = null;
    }

    public final void stopPush(String port) {
        MonetPacket pkt = BrowserPacket.genStopPush(null, port);

        NetworkProxy.i().sendPacket(pkt);
    }
    
    public final void stopPushEx(String port) {
        MonetPacket pkt = BrowserPacket.genStopPushEx(null, port);
        NetworkProxy.i().sendPacket(pkt);
    }
}
