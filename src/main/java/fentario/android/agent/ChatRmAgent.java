/*
 * Decodes chat-room server packets and applies them to the client's chat rooms. processPacket
 * reads a common header (message id, action byte, gzip flag), switches to a decompressed reader
 * when the flag is set, and hands the reader to one private handler per action. Most handlers read
 * a room id first and look the room up through PrincipalGroupAdapter. When no room matches, they
 * skip the rest of that action's data. Handlers catch their own exceptions and log them, so a bad
 * action body never reaches processPacket's catch blocks.
 */
package fentario.android.agent;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;

import fentario.android.IM.ChatRoom;
import fentario.android.IM.ChtRoomPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.ChatroomImgMessage;
import fentario.android.IM.msg.ChatroomSystemMessage;
import fentario.android.IM.msg.ChatroomTextMessage;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.payload.ChatRoomPayload;
import fentario.android.sys.TSLProxy;

public class ChatRmAgent {
    private static final String LOG_TAG = "[Chatroom Agent]";

    /**
     * Packets that are null or whose msgType is not a chat-room service are dropped without
     * logging. An empty id string leaves msgId at 0. Action codes without a case are read and then
     * ignored.
     */
    public static void processPacket(MonetPacket pkt) {
        long msgId = 0;

        if ((pkt == null) || (!ConfigProxy.isChatroomSvc(pkt.msgType)))
            return;

        if (pkt.payload == null) {
            MoLog.e(LOG_TAG, "null payload");
            return;
        }

        try {
            BytesReader brd = new BytesReader(pkt.payload);

            String tmp = brd.readVarchar();
            if (!Util.isEmpty(tmp))
                msgId = Long.parseLong(tmp);

            // Parse response code
            int action = brd.readByte();

            // Isgzip
            int zipped = brd.readByte();
            // The gzip flag covers only the bytes after the header. Decompression starts at the
            // reader's current position and runs to the end of the payload, and the new reader
            // starts at the first byte of the action body.
            if (zipped > 0) {
                int offset = brd.position();
                byte[] buf = Util.ungzip(pkt.payload, offset, pkt.payload.length
                        - offset);

                brd.close();
                brd = new BytesReader(buf);
            }

            // The packet's payload reference is dropped here, and only brd is read from now on.
            pkt.payload = null;

            switch (action) {
                case ChatRoomPayload.ON_CHATROOM_MESSAGE:
                    handleOnChatMessage(brd);
                    break;

                case ChatRoomPayload.ON_SYSTEM_MESSAGE:
                    handleOnSystemMessage(brd);
                    break;

                case ChatRoomPayload.ON_PEER_JOIN:
                    handleOnPeerJoin(brd);
                    break;

                case ChatRoomPayload.ON_PEER_LEAVE:
                    handleOnPeerLeave(brd);
                    break;

                case ChatRoomPayload.GET_ROOM_MENU:
                    handleGetRoomMenu(brd);
                    break;

                case ChatRoomPayload.GET_CHATROOM_PEERS:
                {
                    ArrayList<ChatRoom> vec = PrincipalGroupAdapter.I().getChatRooms();
                    // A peer-list reply carries no room id, so it is matched by request id
                    // instead. The first room whose waitPeer accepts msgId gets the list, and the
                    // search stops there. If no room accepts it, the body goes unread.
                    for (ChatRoom chat : vec) {
                        if (chat.waitPeer(msgId)) {
                            handleGetChatroomPeers(brd, chat);
                            break;
                        }
                    }

                    vec.clear();
                    break;
                }

                case ChatRoomPayload.ENTER_CHATROOM:
                    handleEnterChatroom(brd);
                    break;

                case ChatRoomPayload.LEAVE_CHATROOM:
                    handleLeaveChatroom(brd);
                    break;
            }

            brd.close();

        } catch (ParseException e) {
            MoLog.e(LOG_TAG, "Parse bytes error", e);
        } catch (IOException ioe) {
            MoLog.e(LOG_TAG, "IOException", ioe);
        } 
    }

    // //////////////////////////////////////////////////////////////////
    // Private util
    // //////////////////////////////////////////////////////////////////

    private static void handleOnSystemMessage(BytesReader brd) {
        MoLog.d(LOG_TAG, "handle an onSystemMessage");

        try {
            int roomId = brd.readInt();
            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(roomId);
            if (chat != null) {
                // The colour is forced fully opaque by setting the alpha byte. For example, a wire
                // value of 0x00FF0000 becomes 0xFFFF0000, which is opaque red.
                int foreColor = 0xFF000000 | brd.readInt();
                int tag = brd.readByte();
                // Tag 0 carries a text body that is shown as a system message in the room.
                if (tag == 0) {
                    String txt = brd.readShortString();
                    ChatroomSystemMessage msg = new ChatroomSystemMessage(txt, foreColor);
                    chat.addMsg(msg);
                } else if (tag == 1) {
                    byte[] data = brd.readShortByte();
                    UIUtil.decode(data);
                }
            }
            
            brd.close();

        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process OnSystemMessage error", e);
        }
    }

    private static void handleOnChatMessage(BytesReader brd) {
        try {
            int roomId = brd.readInt();
            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(roomId);
            if (chat != null) {
                String name = brd.readVarchar();
                // Messages sent by the current user are dropped. The sender field is compared with
                // the user again after it is swapped for the peer's display name, so a peer whose
                // display name equals the user is also dropped. A sender who is not in the room's
                // peer list is ignored.
                if (!Util.stringEqual(name, ConfigProxy.getUser())) {
                    ChtRoomPeer peer = chat.getPeerById(name);
                    if (peer != null) {
                        name = peer.getDisplay();

                        if (!Util.stringEqual(name, ConfigProxy.getUser())) {
                            // skip two unused fields
                            brd.readVarchar();
                            brd.readByte();

                            // Tag 0 is text and tag 2 is an image, and both are added as incoming
                            // messages. Any other tag is ignored.
                            int tag = brd.readByte();
                            if (tag == 0) {
                                String txt = brd.readShortString();
                                ChatroomTextMessage msg = new ChatroomTextMessage(peer, txt);
                                msg.setOutgoing(false);
                                chat.addMsg(msg);
                            } else if (tag == 2) {
                                byte[] data = brd.readShortByte();
                                Bitmap img = UIUtil.decode(data);
                                ChatroomImgMessage msg = new ChatroomImgMessage(peer, img, null);
                                msg.setOutgoing(false);
                                chat.addMsg(msg);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process OnChatMessage error", e);
        }
    }

    /**
     * Removes the named user from the room's peer list. The user field is read only when the room
     * exists.
     */
    private static void handleOnPeerLeave(BytesReader brd) {
        try {
            int roomId = brd.readInt();
            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(roomId);

            if (chat != null) {
                String usr = brd.readVarchar();
                chat.rmPeer(usr);
            }
        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process OnPeerLeave error", e);
        }

    }

    private static void handleOnPeerJoin(BytesReader brd) {
        try {
            int roomId = brd.readInt();
            // The peer is parsed before the room lookup, so its bytes are consumed even when the
            // room is unknown.
            ChtRoomPeer peer = ChtRoomPeer.parseSingle(brd);

            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(roomId);
            if (peer != null && chat != null) {
                chat.addPeer(peer, 1);
            }
        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process OnPeerJoin error", e);
        }

    }

    /**
     * Rebuilds the room's menu from scratch. initMenu runs before the entries are added, and
     * entries whose display text is "-" are read but not added. prepareMenu(0) runs even when no
     * room matched.
     */
    private static void handleGetRoomMenu(BytesReader brd) {
        try {
            int roomId = brd.readInt();
            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(roomId);

            if (chat != null) {
                chat.initMenu();
                int cnt = brd.readByte();
                for (int i = 0; i < cnt; i++) {
                    // Both fields are read for every entry, including skipped ones, so the reader
                    // stays aligned on the next entry.
                    MoMenuItem item = new MoMenuItem();
                    item.display = brd.readVarchar();
                    item.action = brd.readShortString();

                    if (item.display.compareTo("-") != 0) {
                        chat.addMenu(item);
                    }
                }
            }

            CMDWrapper.prepareMenu(0);
        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process GetRoomMenu error", e);
        }
    }

    private static void handleGetChatroomPeers(BytesReader brd, ChatRoom chat) {
        MoLog.d(LOG_TAG, "handle getting room peers");

        try {
            int status = brd.readByte();
            // Only status 0 carries a peer group. Any other status leaves the room's peers
            // unchanged.
            if (status == 0) {
                ArrayList<ChtRoomPeer> vec = ChtRoomPeer.parseGroup(brd);

                chat.addPeers(vec);
            }
        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process GetChatroomPeers error", e);
        }
    }

    private static void handleEnterChatroom(BytesReader brd) {
        try {
            // Status comes before the room id in this reply, unlike the other room messages.
            int status = brd.readByte();
            int roomId = brd.readInt();

            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(roomId);
            if (chat == null) {
                MoLog.e(LOG_TAG, "Cannot find the chat session with id - " + roomId);
                return;
            }

            switch (status) {
                case 0:
                    // On success the room is marked entered and then asked to fetch its peers and
                    // menu. Statuses 1 to 5 show a translated note to the user, and any other
                    // status does nothing.
                    chat.setEntered(true);
                    chat.fetchPeer();
                    chat.fetchMenu();
                    break;
                case 1:
                    CMDWrapper.showNote(TSLProxy.trans("Too many users in this chat room"));
                    break;
                case 2:
                    CMDWrapper.showNote(TSLProxy.trans("Permission denied to enter this chat room"));
                    break;
                case 3:
                    CMDWrapper.showNote(TSLProxy.trans("You are already in this chat room"));
                    break;
                case 4:
                    CMDWrapper.showNote(TSLProxy.trans("No such chat room exists"));
                    break;
                case 5:
                    CMDWrapper.showNote(TSLProxy.trans("You are banned in this chat room"));
                    break;
            }
        } catch (Exception e) {
            MoLog.e(LOG_TAG, "process EnterChatroom error", e);
        }
    }

    private static void handleLeaveChatroom(BytesReader brd) {
        try {
            // status and room id are read but not used
            brd.readByte();
            brd.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
