/*
 * Builds a long-press menu for a Principal and carries out the item the user picks. getDialog
 * creates one instance per dialog, stores the principal and fills two parallel arrays: the visible
 * labels and the action codes in actions. List position i shows labels[i] and runs actions[i]. The
 * same instance is the dialog's item listener, so onClick reads actions[which] and uses the
 * principal's category to choose the packet or command to send. After a click the stored principal
 * is released, so each dialog is meant for a single selection.
 */
package fentario.android.IM.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.Principal;
import fentario.android.MainActivity;
import fentario.android.command.CMDWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.sys.TSLProxy;

public class PrincipalLongClickDialog implements DialogInterface.OnClickListener {
    /**
     * Action codes stored in actions. They do not depend on list position, so the menu order can
     * differ from the numeric order.
     */
    public static final byte START_CHAT = 0;
    public static final byte VIEW_CONTACT = 1;
    public static final byte BLOCK_CONTACT = 2;
    public static final byte DELETE_CONTACT = 3;
    public static final byte UNBLOCK_CONTACT = 4;

    /**
     * These labels are translated once, when the class is loaded. Their order must match the fixed
     * action arrays that getDialog builds for category 1.
     */
    private static final String[] mochatBlockLabels = {TSLProxy.trans("Chat"), TSLProxy.trans("Block"),
            TSLProxy.trans("Delete"), TSLProxy.trans("View Profile")};
    private static final String[] mochatUnblockLabels = {TSLProxy.trans("Chat"), TSLProxy.trans("Unblock"),
            TSLProxy.trans("Delete"), TSLProxy.trans("View Profile")};
    private static final String[] chatroomlabels = {TSLProxy.trans("Chat")};

    /**
     * Set by getDialog, read by onClick and nulled by clear.
     */
    protected Principal pr = null;
    /**
     * Parallel to the dialog's label array: the index is the list position and the value is one of
     * the action codes above.
     */
    protected int[] actions = null;

    public PrincipalLongClickDialog() {
    }

    private final void clear() {
        pr = null;
    }

    /**
     * Picks labels and actions from the principal's category. Category 1 always gets four items,
     * and the second one is Unblock or Block depending on isBlocked. Category 2 builds its list
     * from flag bits. Category 3 offers only Chat. If ctx is null, the main activity is used as
     * the builder context.
     */
    public static AlertDialog getDialog(Principal p, Context ctx, int flag) {
        PrincipalLongClickDialog dialog = new PrincipalLongClickDialog();
        dialog.pr = p;
        AlertDialog.Builder bd = null;
        String[] labels = null;

        bd = new AlertDialog.Builder(ctx == null ? MainActivity.i() : ctx);
        bd.setTitle(p.getDisplay());

        switch (p.getCategory()) {
            case 1 : {
                if (p.isBlocked()) {
                    dialog.actions = new int[]{START_CHAT, UNBLOCK_CONTACT, DELETE_CONTACT, VIEW_CONTACT};
                    labels = mochatUnblockLabels;
                } else {
                    dialog.actions = new int[]{START_CHAT, BLOCK_CONTACT, DELETE_CONTACT, VIEW_CONTACT};
                    labels = mochatBlockLabels;
                }
            }
                break;

            case 2 : {
                boolean toDel = false;
                boolean toBlock = false;

                // Bit 0x400 adds Delete and bit 0x200 adds Block or Unblock. These always sit
                // between Chat, which is first, and View Profile, which is last.
                if (1024 == (flag & 0x400))
                    toDel = true;
                if (512 == (flag & 0x200))
                    toBlock = true;

                // Starts at 2 for Chat and View Profile, then adds one per set bit. For example,
                // flag 0x600 gives 4 items (Chat, Block or Unblock, Delete, View Profile), flag
                // 0x400 gives 3 and flag 0 gives 2. The index i must end exactly at num, so a new
                // item needs both a count increment and a slot.
                int num = 2;
                if (toDel)
                    num++;
                if (toBlock)
                    num++;

                labels = new String[num];
                dialog.actions = new int[num];

                int i = 0;
                labels[i] = TSLProxy.trans("Chat");
                dialog.actions[i++] = START_CHAT;

                if (toBlock) {
                    if (p.isBlocked()) {
                        labels[i] = TSLProxy.trans("Unblock");
                        dialog.actions[i] = UNBLOCK_CONTACT;
                    } else{
                            labels[i] = TSLProxy.trans("Block");
                        dialog.actions[i] = BLOCK_CONTACT;
                    }
                    i++;
                }

                if (toDel) {
                    labels[i] = TSLProxy.trans("Delete");
                    dialog.actions[i++] = DELETE_CONTACT;
                }

                labels[i] = TSLProxy.trans("View Profile");
                dialog.actions[i++] = VIEW_CONTACT;
            }
                break;

            case 3 : {
                dialog.actions = new int[]{START_CHAT};
                labels = chatroomlabels;
            }
                break;
        }

        // This instance is the item listener, so the actions array chosen above is the one onClick
        // indexes.
        bd.setItems(labels, dialog);
        return bd.create();
    }

    public void onClick(DialogInterface dialog, int which) {
        // Negative values are the dialog's button codes. Those, and any position past the actions
        // array, only release the principal without acting.
        if (which < 0 || which >= actions.length) {
            clear();
            return;
        }

        int act = actions[which];
        // The category decides the concrete type. In the block, delete and unblock branches,
        // category 1 is cast to MonetPeer and category 2 to IMPrincipal; other categories do
        // nothing there.
        int cat = pr.getCategory();

        switch (act) {
            case START_CHAT : {
                pr.click();
            }
                break;

            case VIEW_CONTACT : {
                if (pr instanceof IMPrincipal) {
                    IMProfileDialog.getDialog((IMPrincipal) pr, MainActivity.i()).show();
                } else if (pr instanceof MonetPeer) {
                    CMDWrapper.executeCmds("moapp:mochat:ViewFriendHomepage?userId=" + ((MonetPeer) pr).getIntId(),
                            null, 0);
                } else
                    CMDWrapper.showNote(TSLProxy.trans("Coming Soon..."));
            }
                break;

            case BLOCK_CONTACT : {
                MonetPacket pkt = null;

                switch (cat) {
                    case 1 : {
                        MonetPeer p = (MonetPeer) pr;
                        // The local blocked flag changes before the packet is built and sent.
                        p.setBlocked(true);
                        pkt = PrivateChatPayload.genBlock(p.getIntId());
                        NetworkProxy.i().sendPacket(pkt);
                    }
                        break;

                    case 2 : {
                        IMPrincipal p = (IMPrincipal) pr;
                        p.setBlocked(true);
                        String frId = p.getParentId();
                        // The packet is built against the IM account that owns this contact, found
                        // through the contact's parent id.
                        AccountPrincipal at = IMAccountAdapter.i().getAccount(frId);
                        pkt = IMPayload.genBlock(at, p.getName(), true);
                        NetworkProxy.i().sendPacket(pkt);
                    }
                        break;
                }
            }
                break;

            case DELETE_CONTACT : {
                switch (cat) {
                    case 1 : {
                        MonetPeer p = (MonetPeer) pr;
                        int pid = p.getIntId();

                        CMDWrapper.executeCmds("mochat:DeleteFriend" +
                                               String.format("?usrId=%d", pid),
                                               null, 4);
                    }
                        break;

                    case 2 : {
                        IMPrincipal im = (IMPrincipal) pr;
                        // IM deletion names both the owning account id and the contact's UID, with
                        // a tab separating the two parameters.
                        CMDWrapper.executeCmds("moim:DelContact" +
                                               "?accountId=" + im.getParentId() +
                                               "\tusrId=" + im.getUID(),
                                               null, 4);
                    }
                        break;
                }
            }
                break;

            case UNBLOCK_CONTACT : {
                MonetPacket pkt = null;

                switch (cat) {
                    case 1 : {
                        MonetPeer p = (MonetPeer) pr;
                        p.setBlocked(false);
                        pkt = PrivateChatPayload.genUnblock(p.getIntId());
                        NetworkProxy.i().sendPacket(pkt);
                    }
                        break;

                    case 2 : {
                        IMPrincipal p = (IMPrincipal) pr;
                        p.setBlocked(false);
                        String frId = p.getParentId();
                        AccountPrincipal at = IMAccountAdapter.i().getAccount(frId);
                        // Unblocking reuses genBlock, passing false instead of true.
                        pkt = IMPayload.genBlock(at, p.getName(), false);
                        NetworkProxy.i().sendPacket(pkt);
                    }
                        break;
                }
            }
                break;

            default : {
                CMDWrapper.showNote(TSLProxy.trans("Coming Soon..."));
            }
                break;

        }

        // Releases the principal after every handled selection.
        clear();
    }
}
