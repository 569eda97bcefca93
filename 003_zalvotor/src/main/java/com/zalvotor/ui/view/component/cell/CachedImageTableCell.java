/*
 * Shows a Picture row's image with its file name underneath. The file is fetched over the network
 * once, and later renders are served from two static maps that every cell shares. On a cache miss
 * the cell shows a loading text and sends a FILE_CONTENT get request keyed by the picture's
 * content id and timestamp. The success callback moves to the FX thread, decodes the bytes, fills
 * both maps and refreshes the table so that every cell with that key is drawn from the cache.
 */
package com.zalvotor.ui.view.component.cell;

import com.zalvotor.core.module.ModuleApi;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.cms.ContentId;
import com.zalvotor.model.dto.cms.FileContent;
import com.zalvotor.model.dto.org.appendable.Picture;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.Callback;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

public class CachedImageTableCell extends TableCell<Picture, String> implements ModuleApi {

	private final ImageView imageView;
	/**
	 * Both maps are shared across all cells and nothing in this class removes entries. The key is
	 * contentId_timestamp, so content 42 at timestamp 1000 gives "42_1000".
	 */
	private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();
	private static final Map<String, String> filenameCache = new ConcurrentHashMap<>();

	public CachedImageTableCell() {
		imageView = new ImageView();
		imageView.setFitWidth(180);
		imageView.setFitHeight(150);
		imageView.setPreserveRatio(true);
	}

	@Override
	protected void updateItem(String imageId, boolean empty) {
		super.updateItem(imageId, empty);

		// A null or empty id counts as no image, just like an empty row.
		if (empty || imageId == null || imageId.isEmpty()) {
			setGraphic(null);
			setText(null);
		} else {
			setText(null);
			// The cache key comes from the row's Picture, not from imageId. The cell item only
			// decides whether an image is shown at all.
			Picture picture = getTableRow().getItem();
			loadImage(picture);
		}
	}

	private void loadImage(Picture picture) {
		String imageKey = imageKey(picture);
		Image cachedImage = imageCache.get(imageKey);
		if (cachedImage != null) {
			imageView.setImage(cachedImage);
			setGraphic(new VBox(5, imageView, new Label(filenameCache.get(imageKey))));
		} else {
			setText("Loading...");
			downloadImage(picture);
		}
	}
	
	private static String imageKey(Picture picture) {
		return picture.getContentId() + "_" + picture.getTimestamp();
	}

	private void downloadImage(Picture picture) {
		try {
			Callback<FileContent> callback = new Callback<FileContent>() {
				@Override
				public void onSuccess(PeerMessage message) {
					FileContent fileContent = (FileContent) message.dtoMap().get(DTOType.FILE_CONTENT);
					// Cache writes and node changes run on the FX thread. A reply without
					// FileContent leaves the "Loading..." text in place.
					Platform.runLater(() -> {
						if (fileContent != null) {
							Image image = createImage(fileContent.getData());
							if (image != null) {
								String imageKey = imageKey(picture);
								// If two cells miss the same key before this write, both send
								// requests, and the later put overwrites the same entry.
								imageCache.put(imageKey, image);
								filenameCache.put(imageKey, fileContent.getFileName());
								imageView.setImage(image);
								setText(null);
								setGraphic(new VBox(5, imageView, new Label(fileContent.getFileName())));
								// Refreshing the table re-runs updateItem, which now finds the key
								// cached.
								getTableView().refresh();
							} else {
								setPlaceholder();
							}
						}
					});
				}

				@Override
				public void onError(String message) {
					// Posted to the FX thread, like onSuccess.
					Platform.runLater(() -> setPlaceholder());
				}
			};
			ContentId cmsId = new ContentId();
			cmsId.setContentId(picture.getContentId());
			cmsId.setTimestamp(picture.getTimestamp());
			GetRequest getRequest = new GetRequest(0l, 9, null, DTOType.FILE_CONTENT);
			network().get(DTOType.FILE_CONTENT, SignalingType.Tag.CMS, getRequest, callback, cmsId);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when decoding throws, and the caller turns that into the "No Image"
	 * placeholder.
	 */
	private Image createImage(InputStream stream) {
		try {
			BufferedImage bufferedImage = ImageIO.read(stream);
			return ImageUtils.toFXImage(bufferedImage);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void setPlaceholder() {
		setText("No Image");
		setGraphic(null);
	}
}
