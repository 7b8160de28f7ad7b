/*
 * Adapts Messages to rows in a timeline. getItemViewType maps each message to one of seven view
 * types, and chat messages are split by whether the logged-in user sent them. newView builds the
 * view class for that type. bindView binds through BindMessage and shows or hides a header
 * labelled by the current sort option's header factory. It then sets extra flags on call-event and
 * Medido rows. The logged-in user id comes from a setter, and the last voicemail interaction comes
 * from voiceMailInteraction, which refreshes the list.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrovia.teamup.R;
import com.velrovia.teamup.model.Message;
import com.velrovia.teamup.util.SortOption;
import com.velrovia.teamup.util.Utils;

/**
 * A list adapter for {@link com.velrovia.teamup.model.Message}s.
 * There are multiple view types, each Message type gets it's own.
 * The user's own chat messages get one type, others have another type.
 */
public class MessageAdapter extends ModelListAdapter<Message> {

    /**
     * These ids must stay within 0 to getViewTypeCount() - 1, which is 0 to 6, because the list
     * uses them to pick recycled views.
     */
    private static final int TYPE_CHAT_LEFT_BALLOON = 0;
    private static final int TYPE_CHAT_RIGHT_BALLOON = 1;
    private static final int TYPE_NEW_REPORT = 2;
    private static final int TYPE_VIDEO_CHAT = 3;
    private static final int TYPE_CALL_EVENT = 4;
    private static final int TYPE_SMS = 5;
    private static final int TYPE_MEDIDO = 6;

    private final String unknownUser;
    private final int avatarBackgroundColor;

    private String loggedInUserId;
    private String teamId;
    private String  lastVoiceMailInteractionUuid;
    private CallEventTeamMessageView.VoiceMailIconState lastVoiceMailIconState;
    
    public MessageAdapter(Context context, SortOption<Message> currentSortOption) {
        super(context, currentSortOption);

        this.avatarBackgroundColor = context.getResources().getColor(R.color.tu_albescent_white);
        this.unknownUser = context.getString(R.string.unknown_user);
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    /**
     * A null id makes every chat message a left balloon and sets both handled-by-me flags to
     * false. A matching id moves the user's own chats to the right balloon.
     */
    public void setLoggedInUserId(String loggedInUserId) {
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public View newView(int position, LayoutInflater inflater, ViewGroup parent) {
        // Type 0 and any unlisted value fall through to LeftChatBalloonView, matching the fallback
        // in getItemViewType.
        switch (getItemViewType(position)){
            case TYPE_CHAT_RIGHT_BALLOON :
                return new RightChatBalloonView(getContext());

            case TYPE_NEW_REPORT :
                return new NewReportMessageView(getContext());
            
            case TYPE_VIDEO_CHAT :
            	return new VideoChatMessageView(getContext());

            case TYPE_CALL_EVENT :
                return new CallEventTeamMessageView(getContext());

            case TYPE_SMS :
            	return new ForwardedSmsMessageView(getContext());
            case TYPE_MEDIDO :
            	return new MedidoNotificationMessageView(getContext());
            case TYPE_CHAT_LEFT_BALLOON:
            default :
                return new LeftChatBalloonView(getContext());
        }
    }
    
    @Override
    public void bindView(int position, Message message, boolean newHeader, View view) {

        // Only views that implement BindMessage are bound and get a header. When newHeader is
        // true, the header label comes from the current sort option's header factory for this
        // message.
        if (view instanceof BindMessage) {
            BindMessage bindMessage = (BindMessage) view;
            bindMessage.bind(message);

            if (newHeader) {
                String headerLabel = getCurrentSortOption().getHeaderFactory().produce(getContext(), message).getLabel();
                bindMessage.showHeader(headerLabel);
            } else {
                bindMessage.hideHeader();
            }
        }

        // A call event needs a CallEventTeamMessageView, which newView builds for TYPE_CALL_EVENT;
        // any other view throws. The voicemail icon is set to the last state only for the uuid
        // last passed to voiceMailInteraction. Every other call row is set back to IDLE, so a
        // recycled view does not keep an old icon.
        if(Message.Type.CALL_EVENT.equals(message.getType())) {
            if(!(view instanceof CallEventTeamMessageView)) {
                throw new RuntimeException(
                        "Expected CallEventTeamMessageView, but got "
                            + (view != null ? view.getClass().getSimpleName() : "null")
                            + ". Message type: " + message.getType());
            }
            
            //update voicemail state.
            if(Utils.isNotEmptyAndEquals(message.getUuid(), lastVoiceMailInteractionUuid)) {
                ((CallEventTeamMessageView) view).setVoiceMailIconState(lastVoiceMailIconState);
            }
            else {
                ((CallEventTeamMessageView) view).setVoiceMailIconState(CallEventTeamMessageView.VoiceMailIconState.IDLE);
            }
            
            // Both branches set the flag explicitly, so a recycled call view never keeps the
            // previous message's value. The flag is true only when the callee is the logged-in
            // user.
            if(loggedInUserId != null && loggedInUserId.equals(message.getCalleeId())) {
                ((CallEventTeamMessageView) view).setCallHandledByLoggedInUser(true);
            }
            else {
                ((CallEventTeamMessageView) view).setCallHandledByLoggedInUser(false);
            }
        }
        // A Medido notification needs a MedidoNotificationMessageView, which matches TYPE_MEDIDO
        // in newView; any other view throws.
        if(Message.Type.MEDIDO_NOTIFICATION.equals(message.getType())) {
        	if(!(view instanceof MedidoNotificationMessageView)) {
        		throw new RuntimeException(
        				"Expected MedidoNotificationMessageView, but got " 
        					+ (view != null ? view.getClass().getSimpleName() : "null")  
        					+ ". Message type: " + message.getType());
        		
        	}
        	
        	// The row is marked as handled by this user only when handledBy equals the logged-in
        	// user id. Otherwise it is reset to false.
        	if(loggedInUserId != null && loggedInUserId.equals(message.getHandledBy())) {
        		((MedidoNotificationMessageView) view).setMarkedHandledByLoggedInUser(true);
        	} else {
        		((MedidoNotificationMessageView) view).setMarkedHandledByLoggedInUser(false);
        	}
        }
    }

    /**
     * A null message, a null type, or a type without a case gives TYPE_CHAT_LEFT_BALLOON. A CHAT
     * message whose sender equals loggedInUserId gives the right balloon.
     */
    @Override
    public int getItemViewType(int position) {
        Message msg = super.getItem(position);

        if (msg != null && msg.getType() != null) {
            switch (msg.getType()) {
                case CHAT: {
                    // check if the chat message was send by this user
                    String senderId = msg.getChatSenderId();
                    // check if the loggedInUserId is set already
                    if (loggedInUserId != null && loggedInUserId.equals(senderId)){
                        return TYPE_CHAT_RIGHT_BALLOON;
                    }
                    return TYPE_CHAT_LEFT_BALLOON;
                }

                case REPORT_NEW:
                    return TYPE_NEW_REPORT;
                    
                case VIDEO_CHAT:
                	return TYPE_VIDEO_CHAT;
                    
                case CALL_EVENT:
                    return TYPE_CALL_EVENT;
                   
                case SMS:
                	return TYPE_SMS;
                	
                case MEDIDO_NOTIFICATION:
                	return TYPE_MEDIDO;
            }
        }
        
        return TYPE_CHAT_LEFT_BALLOON;
    }

    @Override
    public int getViewTypeCount() {
        // The count matches the seven TYPE_ constants, 0 to 6; a smaller value would let
        // getItemViewType return an out-of-range type.
        return 7;
    }
    
    /**
     * Only one uuid and state are kept at a time, so a new interaction makes the previous row go
     * back to IDLE on its next bind. notifyDataSetChanged rebinds the rows so that bindView
     * applies the change.
     */
    public void voiceMailInteraction(String uuid, CallEventTeamMessageView.VoiceMailIconState state) {
        lastVoiceMailInteractionUuid = uuid;
        lastVoiceMailIconState = state;
        notifyDataSetChanged();
    }

    /**
     * Row views implement this interface so bindView can fill them and toggle their headers
     * without knowing their concrete class.
     */
    public interface BindMessage {
        void showHeader(String text);
        void hideHeader();
        void bind(Message m);
    }
}
