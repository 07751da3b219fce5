package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片工具类，提供图片加载、解码和缓存管理功能<br>
 * 该类从资源包加载图片，进行解码并返回Image对象，支持图片缓存机制以提高性能<br>
 * 支持用于从不同资源包加载图片的重载方法
 */
public final class ImageLoader {
	

	
	/**
	 * 从资源包1加载图片，不存入缓存
	 * 
	 * @param resourcePath 资源路径
	 * 
	 * @return 解码后的Image对象，如果失败则返回null
	 */
	final static public Image loadImage(String resourcePath) {
		// 直接调用带缓存标志的重载方法
		return loadImage(resourcePath, false);
	}

	/**
	 * 从资源包1加载图片，可选择是否存入缓存
	 * 
	 * @param resourcePath 资源路径
	 * @param useCache 是否将结果存入缓存
	 * 
	 * @return 解码后的Image对象，如果失败则返回null
	 */
	final static public Image loadImage(String resourcePath, boolean useCache){
		// 检查资源路径是否有效
		if (resourcePath != null && !"".equals(resourcePath)) {
			// 从资源包1解码图片，获得图像持有者
			ImageHolder imageHolder = decodeImageFromPack1(resourcePath, useCache);
			
			// 返回图像持有者中的Image对象，如果失败则返回null
			return imageHolder != null ? imageHolder.image : null;
		} else {
			// 资源路径无效，返回null
			return null;
		}
	}
	
	/**
	 * 从资源包0加载图片，不存入缓存
	 * 
	 * @param resourcePath 资源路径
	 * 
	 * @return 解码后的Image对象，如果失败则返回null
	 */
	final static public Image loadImageAlt(String resourcePath){
		// 直接调用带缓存标志的重载方法
		return loadImageAltCached(resourcePath, false);
	}
	
	/**
	 * 从资源包0加载图片，可选择是否存入缓存
	 * 
	 * @param resourcePath 资源路径
	 * @param useCache 是否将结果存入缓存
	 * 
	 * @return 解码后的Image对象，如果失败则返回null
	 */
	final static public Image loadImageAltCached(String resourcePath, boolean useCache){
		// 检查资源路径是否有效
		if (resourcePath != null && !"".equals(resourcePath)) {
			// 从资源包0解码图片，获得图像持有者
			ImageHolder imageHolder = decodeImageFromPack0(resourcePath, useCache);
			
			// 返回图像持有者中的Image对象，如果失败则返回null
			return imageHolder != null ? imageHolder.image : null;
		} else {
			// 资源路径无效，返回null
			return null;
		}
	}

	/**
	 * 从资源包1读取图片文件，解码成Image<br>
	 * 先查找缓存，可选择是否将结果存入缓存
	 * 
	 * @param resourcePath 图片文件路径，如果为null则返回null
	 * @param useCache 是否将结果存入缓存
	 * 
	 * @return 成功时返回包含解码Image的ImageHolder对象，失败时返回null
	 */
	final private static ImageHolder decodeImageFromPack1(String resourcePath, boolean useCache) {
		// 检查资源路径是否有效
		if (resourcePath == null || resourcePath.equals("")) {
			// The public loaders already reject null and "", so this guard only matters for direct
			// callers.
			return null;
		}
		
		// 先尝试从缓存获取图片
		ImageHolder cachedHolder = (ImageHolder) ResourceCache.getInstance().get(resourcePath);
		
		// 如果缓存中存在，直接返回
		if (cachedHolder != null) {
			// A cache hit is returned even when useCache is false. The flag only controls whether
			// a fresh decode is stored. The key is the path alone, so the same path in pack 0 and
			// pack 1 shares one entry.
			return cachedHolder;
		}
		
		// 从资源包中加载图片数据
		byte[] imageData = ResourceLoader.getInstance().loadBytes(1, resourcePath);
		
		// 如果无法获取图片数据，返回null
		if (imageData == null) {
			return null;
		}
		
		// 创建内存缓冲区输入流
		ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
		
		// Any exception from decoding malformed bytes yields null, and nothing is cached on
		// failure.
		try {
			// 从输入流中创建图片对象
			Image decodedImage = Image.createImage(inputStream);
			
			// 创建图像持有者对象
			ImageHolder imageHolder = new ImageHolder();
			
			// 设置解码后的图像对象
			imageHolder.image = decodedImage;
			
			// 如果启用缓存，将图像持有者添加到缓存中
			if (useCache) {
				ResourceCache.getInstance().put(resourcePath, imageHolder);
			}
			
			// 返回包含解码图像的图像持有者
			return imageHolder;
		}
		catch (Exception exception) {
			// 解码异常，返回null
			return null;
		}
	}

	/**
	 * 从资源包0读取图片文件，解码成Image<br>
	 * 先查找缓存，可选择是否将结果存入缓存
	 * 
	 * @param resourcePath 图片文件路径，如果为null则返回null
	 * @param useCache 是否将结果存入缓存
	 * 
	 * @return 成功时返回包含解码Image的ImageHolder对象，失败时返回null
	 */
	final private static ImageHolder decodeImageFromPack0(String resourcePath, boolean useCache) {
		// 检查资源路径是否有效
		if (resourcePath == null || resourcePath.equals("")) {
			return null;
		}
		
		// 先尝试从缓存获取图片
		ImageHolder cachedHolder = (ImageHolder) ResourceCache.getInstance().get(resourcePath);
		
		// 如果缓存中存在，直接返回
		if (cachedHolder != null) {
			return cachedHolder;
		}
		
		// 从资源包中加载图片数据
		byte[] imageData = ResourceLoader.getInstance().loadBytes(0, resourcePath);
		
		// 如果无法获取图片数据，返回null
		if (imageData == null) {
			return null;
		}
		
		// 创建内存缓冲区输入流
		ByteArrayInputStream inputStream = new ByteArrayInputStream(imageData);
		
		try {
			// 从输入流中创建图片对象
			Image decodedImage = Image.createImage(inputStream);
			
			// 创建图像持有者对象
			ImageHolder imageHolder = new ImageHolder();
			
			// 设置解码后的图像对象
			imageHolder.image = decodedImage;
			
			// 如果启用缓存，将图像持有者添加到缓存中
			if (useCache) {
				ResourceCache.getInstance().put(resourcePath, imageHolder);
			}
			
			// 返回包含解码图像的图像持有者
			return imageHolder;
		} catch (Exception exception) {
			// 解码异常，返回null
			return null;
		}
	}
	
	/**
	 * 根据 ARGB 值创建纯色图片
	 * @param width 宽
	 * @param height 高
	 * @param argb ARGB 值
	 * @return Image 对象
	 */
	final public static Image createSolidImage(int width, int height, int argb) {
		
		// Non-positive sizes return null instead of throwing from the array or image factory.
		if (width <= 0 || height <= 0) {
			return null;
		}
		
		try {
			
			// One int per pixel. For example, 100x50 gives 5000 entries.
			int[] pixelData = new int[width * height];
			
			for (int i = 0; i < pixelData.length; i++) {
				pixelData[i] = argb;
			}
			
			// processAlpha is true, so the alpha byte of argb is kept. For example, 0x80FF0000
			// gives half-transparent red.
			return Image.createRGBImage(pixelData, width, height, true);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
     * 裁剪工具方法：绘制特定列/行的帧并严格限制在 clip 范围内（防越界）。
     *
     * @param g 绘图上下文
     * @param image 原始大图
     * @param x 目标绘制坐标 x
     * @param y 目标绘制坐标 y
     * @param columns 图片总列数
     * @param rows 图片总行数
     * @param col 要绘制的列索引 (0 ~ columns-1)
     * @param row 要绘制的行索引 (0 ~ rows-1)
     */
    final public static void drawClippedFrame(Graphics g, Image image, int x, int y, int columns, int rows, int col, int row) {
    	
    	
        // 获取裁剪区域
        int clipX = g.getClipX(), clipY = g.getClipY();
        // The caller's clip is captured first so it can be restored after the temporary frame
        // clip.
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        
        
        if (null == image) {
        	return;
        }
        
        // 计算单帧的宽度和高度
        int imgW = image.getWidth() / columns, imgH = image.getHeight() / rows;

        // 记录可见部分的宽高
        int w = imgW, h = imgH;
        
        // 记录绘制坐标
		int drawX = x, drawY = y;
        
        /*
         * 计算剪切范围
         */
		
        // 寻找最大的取值
        if (drawX < clipX) {
        	// The left and top edges of the visible area are the larger of the frame origin and
        	// the clip origin.
        	drawX = clipX;
        }
        
        // 寻找最大的取值
        if (drawY < clipY) {
        	drawY = clipY;
        }
        
        // 计算右坐标
        int right = x + w;
        
        // 计算下坐标
        int bottom = y + h;
        
        
        // 寻找最小的取值
        if (right > (clipX + clipW)) {
        	// The right and bottom edges are the smaller of the frame edge and the clip edge.
        	right = (clipX + clipW);
        }
        
        // 寻找最小的取值
        if (bottom > (clipY + clipH)) {
        	bottom = (clipY + clipH);
        }
        
        // 计算宽度
        w = right - drawX;
        
        // 计算高度
        h = bottom - drawY;
        
		// The clip is narrowed to the frame's visible part. The whole sheet is then drawn shifted
		// so the chosen cell lands at x,y. For example, a 60x140 sheet with 1 column and 7 rows
		// has 60x20 frames, and row 3 is drawn at y - 60. The frame size uses integer division, so
		// columns and rows must be non-zero. An empty intersection draws nothing, and the old clip
		// is always restored.
		if (w > 0 && h > 0) {
			// 剪切原始图片显示范围
	        g.setClip(drawX, drawY, w, h);
			// 重新设置绘制坐标
	        g.drawImage(image, x - col * imgW, y - row * imgH, Graphics.LEFT | Graphics.TOP);
		}

        // 恢复原始裁剪
		// 裁剪图片不能影响剪切范围
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
