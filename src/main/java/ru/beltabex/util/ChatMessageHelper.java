package ru.beltabex.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.beltabex.data.ChatMessage;

public class ChatMessageHelper {

    /**
     * Записывает в ХешМап сообщение или обновляет уже имеющееся, возвращает true в случае если сообщение добавлено в мапу как новое.
     *
     * @param messagesHashMap целевая мапа с сообщениями
     * @param chatMessage сообщение, которое нужно скопировать в мапу
     * @return boolean false, если совпадение нашлось и сообщение обновлено, иначе true
     */
    public static boolean putChatMessageToMap(HashMap<Long, ChatMessage> messagesHashMap, ChatMessage chatMessage) {
        // Messages are keyed by muid; an existing entry is updated in place so references held
        // elsewhere stay valid.
        ChatMessage mapChatMessage = messagesHashMap.get(chatMessage.muid);
        if (mapChatMessage != null) {
            mapChatMessage.timestamp = chatMessage.timestamp;
            mapChatMessage.mid = chatMessage.mid;
            mapChatMessage.isRead = chatMessage.isRead;
            mapChatMessage.sent = chatMessage.sent;
            // An empty or null incoming attachment keeps the stored attachment data.
            if (chatMessage.attachData != null && !chatMessage.attachData.isEmpty()) {
                mapChatMessage.attachData = new String(chatMessage.attachData);
            }
            // The attachment list is reset and rebuilt from attachData; a parse failure is ignored
            // and leaves the list empty.
            mapChatMessage.attachList = new ArrayList<>();
            mapChatMessage.showRestrictions = chatMessage.showRestrictions;
            try {
                mapChatMessage.initAttach(new JSONObject(
                        mapChatMessage.attachData
                ));
            } catch (Exception ignored) {
            }
            // Only updated messages are saved here; a newly inserted message is not saved by this
            // method.
            mapChatMessage.save();

            return false;
        } else {
            messagesHashMap.put(chatMessage.muid, chatMessage);
            return true;
        }
    }

}
