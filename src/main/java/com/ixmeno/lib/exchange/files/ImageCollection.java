package com.ixmeno.lib.exchange.files;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Коллекция изображений класса Image, которые отправляются с сообщением.
 * Дополнительно хранит множество ключей изображений для быстрой проверки наличия.
 */
public class ImageCollection extends ArrayList<Image>{
    private static final long serialVersionUID = -8624836654220263872L;
	
	/**
	 * Keys are recorded only by add(Image); nothing in this class removes them.
	 */
	private HashSet<String> oKeys = new HashSet<String>();
	
	public ImageCollection(){
		super();
	}

	/**
	 * Создаёт коллекцию с одним изображением
	 * @param oImage добавляемое изображение
	 */
	public ImageCollection(Image oImage){
		super();
		// Goes through the overriding add so that the key is recorded too.
		add(oImage);
	}

	/**
	 * Добавляет изображение в коллекцию и запоминает его ключ
	 * @param object добавляемое изображение
	 * @return true, если изображение добавлено
	 */
	@Override
	public boolean add(Image object){
		boolean bRes = false;
		
		if(super.add(object)){
			bRes = true;
			// Stores the bare key, not getFullKey. Two sizes of the same image share one entry
			// here but still occupy two list slots.
			oKeys.add(object.sKey);
		}
			
		return bRes;
	}
	
	/**
	 * Проверяет, содержится ли указанный ключ в коллекции
	 * @param sKey ключ изображения
	 * @return true, если изображение с таким ключом есть в коллекции
	 */
	public boolean containsKey(String sKey){
		return oKeys.contains(sKey);
	}
}
