/*
 * Serves one firmware file from the app's assets to the first TCP client that connects on port
 * 8082. start launches a background thread that opens the server socket and waits up to timeout; a
 * connected client gets a 12-byte header of three little-endian ints (byte checksum, zero, file
 * size) followed by the file's bytes. Outcomes are posted as Handler messages, 1 for success, -1
 * for failure and 0 for finished, and handleMessage turns them into Listener calls on the looper
 * this object was created on.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;

import io.reactivex.Observable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class FirmwareUploadServer extends Handler
{

	private final String tag = "UploadFWServerSocket";
	private final int timeout = 60 * 1000;
	/**
	 * Set by the listener thread once a client is accepted and read by the timeout timer, which
	 * only gives up while it is still false.
	 */
	private boolean connected;
	private String firmwarePath;
	/**
	 * Start of the wait window; the accept loop runs until startTime + timeout.
	 */
	private long startTime;
	private Listener listener;
	private Context context;
	private ServerSocket serverSocket;
	private Thread listenerThread = null;

	public FirmwareUploadServer(Context context)
	{
		this.context = context;
		listenerThread = new Thread(new ListenerTask());
	}

	/**
	 * Reads the stream to its end, summing each byte as an unsigned value 0 to 255 and counting
	 * bytes, then closes it. Example: bytes 0xFF and 0x01 give checksum 256 and size 2, stored as
	 * infoArray {256, 0, 2}.
	 */
	private void computeChecksum(InputStream inputStream, int[] infoArray) throws IOException
	{
		byte[] buffer = new byte[512];
		int count = 0;
		int checkSum = 0;
		int fileSize = 0;
		while ((count = inputStream.read(buffer)) != -1)
		{
			fileSize += count;
			// Only the bytes of this read are added; a short last read leaves stale bytes of
			// the previous block after count.
			for (int i = 0; i < count; i++)
			{
				int uByte = com.google.common.primitives.UnsignedBytes.toInt(buffer[i]);
				checkSum += uByte;
			}
		}

		int temp = com.google.common.primitives.UnsignedInteger.valueOf((long) checkSum).intValue();

		AppLog.debug(tag, "Check sum : " + temp);

		infoArray[0] = temp;
		infoArray[1] = 0;
		infoArray[2] = fileSize;
		inputStream.close();
	}

	/**
	 * Writes each int low byte first, four bytes per element. Example: {0x01020304} becomes bytes
	 * 04, 03, 02, 01; three ints give 12 bytes.
	 */
	public static byte[] toBytes(int[] array)
	{
		int length = array.length;
		byte b[] = new byte[length << 2];
		for (int i = 0, index = 0; i < length; i++)
		{
			int value = array[i];
			b[index++] = (byte) (value >>> 0 & 0xFF);
			b[index++] = (byte) (value >>> 8 & 0xFF);
			b[index++] = (byte) (value >>> 16 & 0xFF);
			b[index++] = (byte) (value >>> 24 & 0xFF);
		}
		return b;
	}

	/**
	 * An empty or null path throws code 11 before anything starts; the thread is started only if
	 * it is not already running.
	 */
	public void start(String firmwarePath) throws CodedException
	{
		this.firmwarePath = firmwarePath;
		if (TextUtils.isEmpty(this.firmwarePath))
		{
			throw new CodedException(11, "Should provide firmware file!");
		}
		this.startTime = System.currentTimeMillis();
		if (!listenerThread.isAlive())
		{
			listenerThread.start();
		}
	}

	/**
	 * Closing the server socket makes a pending accept fail and makes the accept loop see the
	 * socket as closed.
	 */
	public void stop()
	{
		try
		{
			this.serverSocket.close();
			if (!listenerThread.isInterrupted())
			{
				listenerThread.interrupt();
			}
		}
		catch (IOException e)
		{
			AppLog.error(tag, "Close server: " + e.getMessage());
		}
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * 1 maps to onSuccess, -1 to onFailure and 0 to onFinished; other codes, or no listener, do
	 * nothing.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch (msg.what)
		{
		case 1:
			if (listener != null)
			{
				listener.onSuccess();
			}
			break;
		case -1:
			if (listener != null)
			{
				listener.onFailure();
			}
			break;
		case 0:
			if (listener != null)
			{
				listener.onFinished();
			}
			break;
		default:
			break;
		}
	}

	public interface Listener
	{

		public void onSuccess();

		public void onFailure();

		public void onFinished();
	}

	private class ListenerTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				serverSocket = new ServerSocket(8082);
				// The accept timeout makes accept throw after 60 seconds instead of blocking
				// indefinitely.
				serverSocket.setSoTimeout(timeout);
				AppLog.debug(tag, "Server: " + serverSocket.toString());
			}
			catch (IOException e)
			{
				AppLog.error(tag, e.getMessage());
				FirmwareUploadServer.this.sendEmptyMessage(-1);
			}
			// If the socket could not be opened, failure was already sent above and only finished
			// follows.
			if (serverSocket != null)
			{
				// Give up if no client connects before the timeout
				Observable.timer(timeout, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.observers.DisposableObserver<Long>()
				{

					@Override
					public void onComplete()
					{
						AppLog.debug(tag, "Time out for waiting socket");
						// A client accepted in time sets connected, so the timer then leaves the
						// transfer alone.
						if(!connected)
						{
							AppLog.debug(tag, "Time out for waiting socket: not connected");
							stop();
							FirmwareUploadServer.this.sendEmptyMessage(0);
						}
					}

					@Override
					public void onError(Throwable e)
					{
					}

					@Override
					public void onNext(Long t)
					{
					}
				});

				// The loop ends at the deadline or once stop has closed the socket; an accepted
				// client returns from run after its transfer instead.
				while (startTime + timeout > System.currentTimeMillis() && !serverSocket.isClosed())
				{
					Socket socket = null;

					AppLog.debug(tag, "Listening....");
					try
					{
						socket = serverSocket.accept();
						if (socket != null)
						{
							connected = true;
							AppLog.debug(tag, "Accepted socket: " + socket.getLocalAddress().toString());
							FirmwareWriter writer = new FirmwareWriter(socket);
							writer.writeFirmware();
							return;
						}
						else
						{
							AppLog.debug(tag, "Accepting....");
						}
					}
					catch (IOException e)
					{
						AppLog.error(tag, "Accept socket: " + e.getMessage());
						// Each failed accept, including a timeout, reports failure and the loop
						// tries again while time remains.
						FirmwareUploadServer.this.sendEmptyMessage(-1);
					}
				}

				AppLog.debug(tag, "Time out for looping listener");
				stop();
				FirmwareUploadServer.this.sendEmptyMessage(-1);
				FirmwareUploadServer.this.sendEmptyMessage(0);
			}
			else
			{
				AppLog.debug(tag, "Can't start server!");
				FirmwareUploadServer.this.sendEmptyMessage(0);
			}
		}
	}

	private class FirmwareWriter
	{

		private byte[] buffer;
		private Socket socket;

		public FirmwareWriter(Socket socket)
		{
			this.socket = socket;
			this.buffer = new byte[512];
		}

		public void writeFirmware()
		{
			try
			{
				AppLog.debug(tag, "Writing....");
				int[] infoArray = new int[3];

				// The asset is opened twice, once here to compute the header and once to stream
				// it, because computeChecksum reads its stream to the end and closes it.
				computeChecksum(context.getAssets().open(firmwarePath), infoArray);

				AppLog.debug(tag, "Info: Checksum: " + infoArray[0] + " - File size: " + infoArray[2]);
				BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
				BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open(firmwarePath));
				// The header goes out before the data so the receiver knows the size and checksum
				// up front.
				outputStream.write(toBytes(infoArray));
				int count = 0;
				while ((count = inputStream.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, count);
				}
				AppLog.debug(tag, "Written");
				outputStream.flush();
				outputStream.close();
				inputStream.close();
				socket.close();
				FirmwareUploadServer.this.sendEmptyMessage(1);
			}
			catch (IOException e)
			{
				AppLog.error(tag, "Write: " + e.getMessage());
				FirmwareUploadServer.this.sendEmptyMessage(-1);
			}
			finally
			{
				// Runs after success or failure, so every transfer ends with the socket closed and
				// a finished message following the success or failure one.
				stop();
				FirmwareUploadServer.this.sendEmptyMessage(0);
			}
		}
	}
}
