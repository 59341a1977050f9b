/*
 * A Swing subtitle editor that decodes an MP3 into one interleaved sample array, averages it into
 * a zoomed waveform, and shows it over dataRows rows of WavePanel and TextPanel pairs, paged by
 * focusPage. SRT subtitles are loaded into and saved from a shared subtitleList, and the text
 * area's contents travel with them as a final entry holding JSON text under a 99:99:99,999
 * timestamp. Playback writes samples to an AudioDevice on its own thread, while a TimerTask runs
 * every 100 ms to advance the played region and turn pages. Play, save, paging and subtitle
 * loading stay disabled until a media load has built wave, scaledWave, the panels and the text
 * area. Much of the state is static so that other classes can reach the panels, subtitleList, play
 * point and device.
 */
import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.JavaSoundAudioDeviceFactory;
import javazoom.jl.player.advanced.AdvancedPlayer;

public class EditUI extends JFrame{
	private static final long serialVersionUID = 6L;
	ScrollPane scrollPane;
	
	/**
	 * Both arrays have length dataRows and are rebuilt on each media load; index i is the screen
	 * row, not the data row.
	 */
	static WavePanel[] wavePanel;
	static TextPanel[] textPanel;
	/**
	 * The timer task of the current playback; a new one is made on every play.
	 */
	static WavePlayer wavePlayer;

	static JLabel infoLabel;
	Decoder decoder;
	static Timer wavePlayerTimer;
	/**
	 * The save handler takes each entry's end time from the next entry's start, so list order is
	 * the order written to the SRT file.
	 */
	static LinkedList<SubtitleLabel> subtitleList = new LinkedList<SubtitleLabel>();
	LinkedList<int[]> speechTime;	
	/**
	 * Every decoded frame's samples are concatenated here, with channels interleaved as the
	 * decoder delivers them.
	 */
	short[] wave;
	/**
	 * Samples per second in wave, which is the sample rate times the channel count; it is the
	 * divisor for every index-to-millisecond conversion.
	 */
	int waveFreq;
	static int dataRows;
	int editMode;
	/**
	 * One column per zoom samples: [0] is the mean of the positive samples, [1] the mean of the
	 * negative ones.
	 */
	short[][] scaledWave;
	/**
	 * Holds [0] the largest positive column mean and [1] the most negative one; getAVG refills
	 * this same array object, which is passed to every WavePanel.
	 */
	int[] zoomDataMax=new int[2];
	/**
	 * Samples averaged into one waveform column; TextPanel receives the same value.
	 */
	int zoom = 200;
	
	//For Paging.
	int totalPage;
	/**
	 * Zero-based page; screen row i shows data row focusPage*dataRows+i.
	 */
	int focusPage=0;
	/**
	 * Index into wave where playback starts.
	 */
	static int playPoint=0;
	private static int msPerFrame;

	static File mp3File;
	/**
	 * Every file chooser opens here, and it moves to the parent of each chosen file.
	 */
	static String lastStayDir =  System.getProperty("user.home");
	String[] sents;
	
	JPanel toolsPanel=null;
	JPanel editPanel=null;
	JPanel statPanel=null;
	JPanel playPanel=null;
	
	JButton saveButton=null;
	JButton loadMediaButton=null;
	JButton loadTextButton=null;
	JButton lastPageButton=null;
	JButton nextPageButton=null;
	JButton playButton=null;

	static JCheckBox swapCharCheckBox=null;
	JLabel pageLabel=null;
	
	static JTextArea textArea = null;
	static final JPopupMenu popMenu = new JPopupMenu();
	

	String saveButtonText="儲存字幕";
	String loadMediaButtonText="載入Mp3";
	String loadTextButtonText="載入字幕";
	String lastPageButtonText="上一頁";
	String nextPageButtonText="下一頁";
	

	static String wavePanelTips="點此處設定播放位置";
	static String textPanelTips="快點二次新增字幕於最後位置，滑鼠右鍵移除最後一個字幕";
	static String subtitleLabelTips="拖放字幕設定字幕位置";
	
	File mediaFile=null;
	File subtitleTextFile=null;
	File subtitleFile=null;
	JProgressBar progBar;
	static AdvancedPlayer aPlayer;
	static AudioDevice audioDevice;

	/**
	 * Count of decoded frames, reset at the start of each media load.
	 */
	static int frameCount=0;
	/**
	 * Sample count of the first decoded frame only.
	 */
	static int waveCountPerFrame;

	// font size popup menu.
	static JPopupMenu popup = null;
	static JMenuItem[] fontSize = null;
	/**
	 * The number inside the brackets of each entry is parsed as the font size when that item is
	 * chosen.
	 */
	static String[] menuString = { "字型大小[18]","字型大小[14]", "字型大小[12]", "字型大小[8]"};

	/**
	 * Only builds the frame; the grid in editPanel stays empty until a media load fills its rows.
	 */
	public EditUI(String title)
	 {
		super(title);

		// initial status bar
		progBar = new JProgressBar();

		editMode = TextPanel.SENTENCE_MODE;
		// Fixes both the GridLayout row count and the length of the panel arrays.
		dataRows = 6;
		
		toolsPanel=new JPanel();
		toolsPanel.add(getPlayButton());
		toolsPanel.add(getLoadMediaButton());
		toolsPanel.add(getLoadTextButton());
		toolsPanel.add(getSaveButton());
		toolsPanel.add(getLastPageButton());
		toolsPanel.add(getPageLabel());
		toolsPanel.add(getNextPageButton());
		toolsPanel.add(getSwapCharCheckBox());

		infoLabel = new JLabel();
		toolsPanel.add(infoLabel);

		// status bar panel
		statPanel = new JPanel();
		// add media process bar to status bar panel
		progBar.setStringPainted(true);
		progBar.setSize(getSize());
		statPanel.add(progBar);

		// main editor panel
		editPanel=new JPanel();
		editPanel.setLayout(new GridLayout(dataRows,1));

		setLayout(new BorderLayout());
		add(toolsPanel,BorderLayout.NORTH);
		add(editPanel,BorderLayout.CENTER);
		add(statPanel,BorderLayout.SOUTH);

		JMenuItem paste = new JMenuItem("貼上講稿內容");
		paste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The popup is shown only from the text area's own mouse listener, so textArea
				// exists by the time this runs.
				EditUI.textArea.paste();
			}
		});

		popMenu.add(paste);

	}
	
	/**
	 * Builds the items once per process; later calls return the same array.
	 */
	public static JMenuItem[] getFontSizeMenuItem()
	{
		if(fontSize == null)
		{
			 fontSize = new JMenuItem[menuString.length];

			for(int i=0; i < menuString.length; i++)
			{
				fontSize[i] = new JMenuItem(menuString[i]);
				fontSize[i].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The size is the number in the brackets of the chosen item.
						String s = e.getActionCommand();
						// For "字型大小[14]", the text between '[' and ']' is "14". The labels then
						// read the height back through TextPanel.getTextHeight(), and this path
						// needs textPanel to exist, which it does only after a media load.
						textPanel[0].setTextHeight(Integer.parseInt(s.substring(s.indexOf('[')+1, s.indexOf(']'))));
						for(SubtitleLabel sl:subtitleList)
						{
							sl.setFont(new Font("新細明體",Font.PLAIN,TextPanel.getTextHeight()));
						}
						for(TextPanel tp:textPanel)
						{
							tp.repaint();
						}
					}
				});
			}
		}
		
		return fontSize;
	}

	/**
	 * Created once and shared, so every caller gets the same menu holding the same items.
	 */
	public static JPopupMenu getFontSizeMenu()
	{
		if ( popup == null )
		{
			popup = new JPopupMenu();
			for ( JMenuItem mi : getFontSizeMenuItem() )
			{
				popup.add( mi );
			}

		}
		return popup;
	}


	public JButton getPlayButton()
	{
		if(playButton==null)
		{
			playButton = new JButton("播放");
			playButton.setEnabled(false);
			playButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent ae) 
				{
					// The label doubles as the state: "播放" means stopped, "暫停" means playing.
					if(playButton.getText().equals("播放"))
					{
						playButton.setText("暫停");
						for(WavePanel wp:wavePanel)
						{
							wp.repaint();
						}
						playMedia();
					}
					else
					{
						playButton.setText("播放");
						// Closing the device ends the audio and cancelling the timer stops the
						// tick updates; wavePlayer.stop only clears a flag.
						audioDevice.close();
						wavePlayerTimer.cancel();
						wavePlayer.stop();
					}
				}
			});
		}
		return playButton;
	}

	/**
	 * Formats a millisecond count as SRT "HH:MM:SS,mmm". For 3723004: ms part 4 becomes "004",
	 * 3723 s gives 1 h, 2 min, 3 s, and the result is "01:02:03,004". Hours above 99 are not cut,
	 * so the string just gets longer.
	 */
	public static String getMsToHMS(int ms)
	{
		String sub=""+ms%1000;
		if(sub.length()==1)
		{
			sub="00"+sub;
		}
		else if(sub.length()==2)
		{
			sub="0"+sub;
		}
		
		int second=ms/1000;
		int ht=second/3600;
		second=second%3600;
		int mt=second/60;
		second=second%60;

		String hs=""+ht;
		if(hs.length()==1)
		{
			hs="0"+hs;
		}
		String mst=""+mt;
		if(mst.length()==1)
		{
			mst="0"+mst;
		}

		String ss=""+second;
		if(ss.length()==1)
		{
			ss="0"+ss;
		}
		
		return hs+":"+mst+":"+ss+","+sub;
	}

	public JButton getSaveButton()
	{
		if(saveButton==null)
		{
			saveButton=new JButton(saveButtonText);
			saveButton.setEnabled(false);

			saveButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					
					JFileChooser chooser;
					File file;
					chooser = new JFileChooser(lastStayDir);
					if(chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
					{
						System.out.println("User cancel the save procedure.");
						return;
					}
					file=chooser.getSelectedFile();
					// A name with no dot splits into a single part and gets ".SRT", so "talk"
					// becomes "talk.SRT" while "talk.txt" is kept as it is.
					if(file.getName().split("\\.").length==1)
					{
						System.out.println("The selected file has no sub name, add SRT to tail.");
						file=new File(file.getAbsolutePath()+".SRT");
					}

					if(file.exists() )
					{
						System.out.println("The selected file exist show dialog for confirm.");
						if(JOptionPane.showConfirmDialog(null, "您所選擇的檔案已經存在，是否覆蓋?") != JOptionPane.YES_OPTION)
						{
							System.out.println("User cancel the save action.");
							return;
						}
					}
					
					// Updated only once the overwrite question, if any, is answered yes.
					lastStayDir = file.getParent();

					try 
					{
						System.out.println("Save file to "+file.getAbsolutePath());
						OutputStreamWriter osw=new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
						
						String endTime="";
						for(int i=0;i<subtitleList.size();i++)
						{
							// The last entry ends at the length of the audio. The product is taken
							// in long because 10 minutes of stereo 44100 Hz audio is 52,920,000
							// samples, and times 1000 that exceeds the int range.
							if(i==subtitleList.size()-1)
							{
								endTime=getMsToHMS((int)(wave.length*1000L/waveFreq));
							}
							else
							{
								// Every other entry ends where the next one starts.
								endTime=getMsToHMS(subtitleList.get(i+1).getSubtitleElement().getStartTimeMs());
							}
							osw.write((i+1)+"\r\n"); //序號
							System.out.println("Write "+ subtitleList.get(i).getSubtitleElement());
							osw.write(getMsToHMS(subtitleList.get(i).getSubtitleElement().getStartTimeMs()) //取出開始時間
								+" --> " //分隔時間軸
								+endTime //取出結束時間
								+"\r\n");
							osw.write(subtitleList.get(i).getSubtitleElement().getText() //取出字幕內容
								+"\r\n\r\n"); //輸出分隔(一行空白)
						}

						// The text area becomes one extra entry with impossible times. Gson quotes
						// it and escapes line breaks, so it fits on the single text line the
						// loader reads.
						if(textArea.getText().length() != 0)
						{
							// Add text area data.
							Gson gson = new Gson();
							osw.write((subtitleList.size()+1)+"\r\n"); //序號
							osw.write("99:99:99,999 --> 99:99:99,999\r\n");
							osw.write(gson.toJson(textArea.getText())+"\r\n");
						}

						osw.flush();
						osw.close();
					}
					catch (FileNotFoundException e) 
					{
						e.printStackTrace();
					}
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			});
		}
		return saveButton;
	}

	/**
	 * Decoding runs on its own thread so the event thread is not held up for the whole file.
	 */
	public JButton getLoadMediaButton()
	{
		if( loadMediaButton == null )
		{
			loadMediaButton = new JButton( loadMediaButtonText );
			loadMediaButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					Thread runner = new Thread() {
						public void run()
						{
							JFileChooser chooser;
							chooser = new  JFileChooser(lastStayDir);
							if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
							{
								return;
							}
							mp3File=chooser.getSelectedFile();
							lastStayDir=mp3File.getParent();
							
							System.out.println("Select "+mp3File.getAbsolutePath()+" for analyze.");

								int validLength=0;
								// Frames are kept apart because the total sample count is known
								// only at the end of the stream; they are copied into wave
								// afterwards.
								LinkedList<short[]> frameList=new LinkedList<short[]>();
								LinkedList<Integer> frameLength=new LinkedList<Integer>();
								decoder=new Decoder();
								SampleBuffer output;
								Header h;

								// Reset frame count for new media.
								frameCount=0;
								boolean initial = true;
								progBar.setString("Decode the media file ...");
								progBar.setValue(0);
								try
								{
									Bitstream bitstream=new Bitstream(new FileInputStream(mp3File));
									while ((h = bitstream.readFrame()) != null)
									{
										frameCount++;
										
										output=(SampleBuffer) decoder.decodeFrame(h, bitstream);
										// Rate, channel count and progress maximum come from the
										// first frame only, and later frames are assumed to match.
										if ( initial )
										{
											// Calculate target information for total frame count. ( Should change initial by first frame. )
											msPerFrame = (int)h.ms_per_frame();
											// wave holds the channels interleaved: its samples per second are the frequency times the channels.
											waveFreq = output.getSampleFrequency() * output.getChannelCount();
											waveCountPerFrame = output.getBufferLength();
											
											// The progress maximum is an estimate from the file
											// length, not an exact frame count.
											progBar.setMaximum(h.max_number_of_frames((int)mp3File.length()));
											initial = false;
										}
										validLength+=output.getBufferLength();
										short[] data=new short[output.getBufferLength()];
										// Copying keeps each frame's samples independent of the
										// decoder's output buffer.
										System.arraycopy(output.getBuffer(), 0, data,0, output.getBufferLength());
										frameList.add(data);
										frameLength.add(output.getBufferLength());
										// Each readFrame is paired with closeFrame before the next
										// frame is read.
										bitstream.closeFrame();
										
										// Update progress bar status.
										progBar.setValue( progBar.getValue() + 1 );

									}
									bitstream.close();
								}
								catch (FileNotFoundException e) 
								{
									e.printStackTrace();
									return;
								} 
								catch (BitstreamException e)
								{
									e.printStackTrace();
									return;
								}
								catch (DecoderException e)
								{
									e.printStackTrace();
									return;
								}

								// Reset progress bar status.
								progBar.setValue( progBar.getMaximum () );

								int index=0;
								wave=new short[validLength];

								progBar.setValue( 0 );
								progBar.setString("Prepare data structure ...");
								progBar.setMaximum( frameList.size() );

								for(int i=0;i<frameList.size();i++)
								{
									System.arraycopy(frameList.get(i),0 , wave, index, frameLength.get(i));
									index+=frameLength.get(i);
									// Update progress bar status.
									progBar.setValue( progBar.getValue() + 1);
								}

								/* Waveform area*/
								progBar.setString("Prepare for display wave ...");
								// Must run before the panels are made, since they take scaledWave
								// and zoomDataMax.
								getAVG(zoom);
								progBar.setString("Create the wave panel ...");
								wavePanel=new WavePanel[dataRows];
								textPanel=new TextPanel[dataRows];
								// A new file replaces the rows of the one before and starts at the first page.
								editPanel.removeAll();
								focusPage=0;
								for(int i=0;i<dataRows;i++)
								{
									JPanel p = new JPanel();
									p.setLayout(new BorderLayout());
									p.add( new JSeparator(), BorderLayout.NORTH);

									// Each wave panel starts on data row i, which is page 0.
									wavePanel[i]=new WavePanel(scaledWave, zoomDataMax, waveFreq, i);
									wavePanel[i].setToolTipText(wavePanelTips);

									/* pack wave panel in center. */
									p.add(wavePanel[i], BorderLayout.CENTER);

									// Every text panel receives the shared subtitleList, which is
									// also what save writes and loadSubtitle fills.
									textPanel[i] = new TextPanel(subtitleList,waveFreq,zoom,i,editMode);
									textPanel[i].setLayout(null);
									textPanel[i].setSize(getPreferredSize().width, 20);
									textPanel[i].setToolTipText(textPanelTips);
									
									/* pack text panel in south */
									p.add(textPanel[i],BorderLayout.SOUTH);
									/* Add all in one panel to main editor panel. */
									editPanel.add(p);
								}
								System.gc();
								
								// Generate JTextBox for read text.
								statPanel.removeAll();
								// The text area replaces the progress bar in the status panel;
								// getTextArea creates it only once.
								statPanel.add(new JScrollPane(getTextArea()));

								// Re-init some status for button.
								playButton.setEnabled( true );
								saveButton.setEnabled( true );
								lastPageButton.setEnabled( true );
								nextPageButton.setEnabled( true );
								loadTextButton.setEnabled( true );

							validate();
							repaint();
						}
					};
					// Start working thread.
					runner.start();

				}
			});
		}
		return loadMediaButton;
	}

	/**
	 * Created once; the clipboard override and the right-click popup are attached at that time.
	 */
	public static JTextArea getTextArea()
	{
		if( textArea == null ) {
			textArea = new JTextArea() {

				private static final long serialVersionUID = 1L;

				// override the offending method
				@Override
				public void paste() {
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// a Transferable object
					Transferable content = clipboard.getContents(null); 
					if ((content == null) || ! content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						return;
					}
					try {
						String result = (String)content.getTransferData(DataFlavor.stringFlavor);
						textArea.replaceSelection("");
						textArea.insert(result, textArea.getCaretPosition());
					}
					catch (UnsupportedFlavorException ex) {
						System.out.println(ex);
						ex.printStackTrace();
					}
					catch (IOException ex) {
						System.out.println(ex);
						ex.printStackTrace();
					}
				}
			};
			textArea.setFont(new Font("細明體",Font.PLAIN,18));
			textArea.setRows(4);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			textArea.setColumns(75);
			textArea.setToolTipText("您可以在此處編輯字幕，[Ctrl] + V 貼上字幕");
			textArea.addMouseListener( new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					System.out.println("Get mouse clicked Event.");
					// A right click opens the shared paste menu at the pointer.
					if ( me.getButton() == MouseEvent.BUTTON3 )
					{
						System.out.println("Identified the event is right button.");
						popMenu.show(textArea, me.getX(), me.getY() );
					}
				}
			});

		}
		return textArea;
	}

	public JButton getLoadTextButton()
	{
		if(loadTextButton == null)
		{
			loadTextButton = new JButton(loadTextButtonText);
			loadTextButton.setEnabled(false);
			loadTextButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					Thread runner = new Thread() {
						public void run()
						{
							JFileChooser chooser;
							File file;
							chooser = new JFileChooser(lastStayDir);
							if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
							{
								return;
							}
							file=chooser.getSelectedFile();
							lastStayDir = file.getParent();
							// Before load new subtitle, clear old one for new subtitle.
							while(subtitleList.size()!=0)
							{
								subtitleList.remove();
							}
							for(TextPanel tp:textPanel)
							{
								tp.removeAll();
							}
							loadSubtitle(file);
							
							// Check last pack as text area data.
							if ( !subtitleList.isEmpty() )
							{
								SubtitleElement se = subtitleList.getLast().getSubtitleElement();
								// 362439999 is 99*3600000 + 99*60000 + 99*1000 + 999, the start
								// time of the 99:99:99,999 entry that save appends. Its JSON text
								// goes back into the text area and the entry is dropped from the
								// list.
								if ( se.getStartTimeMs() == 362439999 )
								{
									Gson gson = new Gson();
									
									textArea.setText(gson.fromJson(se.getText(), String.class));
									subtitleList.removeLast();
								}
							}
							
							repaint();
							
						}
					};

					runner.start();
				}
			});
		}
		return loadTextButton;
	}

	public JButton getLastPageButton()
	{
		if(lastPageButton == null)
		{
			lastPageButton = new JButton(lastPageButtonText);
			lastPageButton.setEnabled(false);
			lastPageButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					// Stops at page 0; the page label is one-based.
					if(focusPage>0)
					{
						focusPage--;
						for(int i = 0; i < textPanel.length; i++)
						{
							// Row i of page p shows data row p * dataRows + i, so with 6 rows the
							// second page shows rows 6 to 11.
							textPanel[i].setRowIndex(focusPage*dataRows+i);
							textPanel[i].repaint();
							wavePanel[i].setRowIndex(focusPage*dataRows+i);
							wavePanel[i].repaint();
						}
						pageLabel.setText((focusPage+1)+"");
					}
				}
			});
		}
		return lastPageButton;
	}
	
	// For auto play when play media running.
	public void changeNextPage()
	{
		focusPage++;
		for(int i = 0; i < textPanel.length; i++)
		{
			textPanel[i].setRowIndex(focusPage*dataRows+i);
			textPanel[i].repaint();
			wavePanel[i].setRowIndex(focusPage*dataRows+i);
			wavePanel[i].repaint();
		}
		pageLabel.setText((focusPage+1)+"");
	}
	
	public JButton getNextPageButton()
	{
		if(nextPageButton == null)
		{
			nextPageButton = new JButton(nextPageButtonText);
			nextPageButton.setEnabled(false);
			nextPageButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					// getTotalPage returns the last zero-based page index, so this allows stepping
					// onto the final page.
					if(focusPage<getTotalPage())
					{
						changeNextPage();
					}
				}
			});
		}
		return nextPageButton;
	}
	
	public static JCheckBox getSwapCharCheckBox()
	{
		if(swapCharCheckBox == null)
		{
			swapCharCheckBox = new JCheckBox("保留標點符號", true);
		}
		return swapCharCheckBox;
	}
	
	public JLabel getPageLabel()
	{
		if(pageLabel == null)
		{
			pageLabel = new JLabel("1");
		}
		return pageLabel;
	}

	/**
	 * Each column averages zoom samples, with positive and negative samples kept apart. For a
	 * block of 100, 300, -50 and 0 the column is [200, -50]; zeros count in neither mean, and a
	 * block with no sample of one sign gets 0 there. The last wave.length % zoom samples fall
	 * outside every column, so 1000 samples at zoom 200 give 5 columns.
	 */
	private void getAVG(int zoom)
	{
		int pCount[]=new int[2]; //播放長度每區間內正(負)值的次數
		int avg[]=new int[2]; //播放長度每區間內正(負)值的個別加總
		int avgSize = wave.length/zoom;
		scaledWave = new short[avgSize][2];
		zoomDataMax[0]=0;
		zoomDataMax[1]=0;
		progBar.setValue( 0 );
		progBar.setMaximum( avgSize );
		progBar.setString( "Scale wave data ..." );
		for(int i=0;i<avgSize;i++)
		{
			progBar.setValue( i );
			pCount[0]=0;
			pCount[1]=0;
			avg[0]=0;
			avg[1]=0;
			for(int j=i*zoom;j<(i+1)*zoom;j++)
			{
				if(wave[j]>0)
				{
					avg[0]=avg[0]+wave[j];
					pCount[0]++;
				}
				if(wave[j]<0)
				{
					avg[1]=avg[1]+wave[j];
					pCount[1]++;
				}
			}
			if(pCount[0]==0)
			{
				scaledWave[i][0]=0;
			}
			else
			{
				scaledWave[i][0]=(short)(avg[0]/pCount[0]);
			}
			
			if(pCount[1]==0)
			{
				scaledWave[i][1]=0;
			}
			else
			{
				scaledWave[i][1]=(short)(avg[1]/pCount[1]);
			}
			
			// Running extremes for the vertical scale of the wave panels.
			if(scaledWave[i][0]>zoomDataMax[0])
			{
				zoomDataMax[0]=scaledWave[i][0];
			}
			if(scaledWave[i][1]<zoomDataMax[1])
			{
				zoomDataMax[1]=scaledWave[i][1];
			}
		}
	}


	/**
	 * A three-step reader for SRT: a number line, then a timestamp line, then one text line.
	 * Entries are appended to subtitleList; the caller clears it first.
	 */
	public static void loadSubtitle(File file)
	{
		try
		{
			System.out.println("Open "+file.getAbsolutePath()+" for read subtitle."); 
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file),"UTF8");
			BufferedReader br = new BufferedReader(isr);
			String stemp;
			String ts; //substring utility
			SubtitleElement se=null;
			int serial=0;
			int step=0; //strp 0:序號 1:時間軸資訊 2:字幕內容
			int startTimeMs;
			int lineCounter = 0;
			while((stemp=br.readLine())!=null)
			{
				lineCounter++;
				// Step 0 skips every line that isn't all digits, so blank separator lines are
				// passed over.
				if(step==0)
				{
					if(stemp.matches("[0-9]+"))
					{
						se=new SubtitleElement();
						serial=Integer.parseInt(stemp);
						step=1;
					}
				}
				else if(step==1)
				{
					// Only the start time is kept; save recomputes end times. "00:01:02,500 -->
					// ..." gives 0 + 60000 + 2000 + 500 = 62500 ms.
					if(stemp.matches("[0-9]{2}:[0-9]{2}:[0-9]{2},[0-9]{3} +-+> +[0-9]{2}:[0-9]{2}:[0-9]{2},[0-9]{3}"))
					{
						// Hour.
						ts = stemp.substring(0,2);
						startTimeMs = Integer.parseInt(ts)*3600000;
						// Min.
						ts = stemp.substring(3,5);
						startTimeMs = startTimeMs + Integer.parseInt(ts)*60000;
						// Sec.
						ts = stemp.substring(6,8);
						startTimeMs = startTimeMs + Integer.parseInt(ts)*1000;
						// ms.
						ts = stemp.substring(9,12);
						startTimeMs = startTimeMs + Integer.parseInt(ts);
						
						se.setStartTimeMs(startTimeMs);
						step=2;
					}
					else
					{
						// A bad timestamp line drops the element that was started and goes back to
						// looking for a number line.
						step=0;
					}
				}
				else if(step==2)
				{
					// Only the first text line is kept. A second text line is handled at step 0:
					// it is skipped, unless it is all digits, in which case it starts a new entry.
					se.setText(stemp);		
					step=0;
					SubtitleLabel sl=new SubtitleLabel(se);
					// The font size comes from the shared text height that the font menu sets.
					sl.setFont(new Font("新細明體",Font.PLAIN,TextPanel.getTextHeight()));
					sl.setSize(sl.getPreferredSize());
					subtitleList.add(sl);
					
					if ( stemp.length() == 0 )
					{
						System.err.println("Load Subtitle: Warring: Get a Subtitle with no content at line " + lineCounter );
					}
				}
			}
			br.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Splits the text on the separator characters into its non-empty pieces. For "你好，世界。",
	 * nextString gives [0,2] and then [3,5], so the result is "你好" and "世界". Separator runs yield
	 * no empty pieces because nextString skips leading separators.
	 */
	public String[] sentenceFilter(String subtitle)
	{
		LinkedList<String> sl = new LinkedList<String>();
		int[] si = new int[2]; //0:開始位置   1:結束位置
		si[0]=0;
		while((si=nextString(subtitle, si[0]))!=null)
		{

			sl.add(subtitle.substring(si[0],si[1]));
			// Starts past the separator found at si[1]; at the end of the string this passes the
			// length and the next call returns null.
			si[0]=si[1]+1;
		}
		String result[]=new String[sl.size()];
		for(int i=0;i<sl.size();i++)
		{
			result[i]=sl.get(i);
		}
		return result;	
	}

	/**
	 * Returns the start and end (end exclusive) of the next run of non-separator characters from
	 * start, or null if none remains.
	 */
	private int[] nextString(String subtitle,int start)
	{
		int[] r = new int[2];
		boolean textStart=false;

		for(int i=start;i<subtitle.length();i++)
		{
			if(isValidString(subtitle.charAt(i)))
			{
				if(textStart==false)
				{
					textStart=true;
					r[0]=i;
				}
			}
			else
			{
				if(textStart==true)
				{
					r[1]=i;
					return r;
				}
			}
		}
		if(textStart==false)
		{
			return null;
		}
		r[1]=subtitle.length();
		return r;
	}
	private boolean isValidString(char c)
	{
		// Separators are CR, LF, ASCII and full-width space, and the full-width semicolon, colon,
		// comma, period and question mark.
		char[] sample={'\r','\n','；','：','，','。',' ','　','？'};
		for(char s:sample)
		{
			if(c==s)
			{
				return false;
			}
		}
		return true;
	}
	
	public static WavePanel[] getWavePanel()
	{
		return wavePanel;
	}

	public static TextPanel[] getTextPanel()
	{
		return textPanel;
	}

	public static int getPlayStartWaveIndex()
	{
		return playPoint;
	}

	public static void setPlayStartWaveIndex(int index)
	{
		playPoint = index;
	}

	/**
	 * Opens the device with the decoder of the last media load, so a file must have been loaded
	 * first.
	 */
	public void playMedia()
	{

		try
		{
			audioDevice = new JavaSoundAudioDeviceFactory().createAudioDevice();
			audioDevice.open(decoder);
			
		}
		catch (JavaLayerException e)
		{
			e.printStackTrace();
		}


		Thread t = new Thread()
		{
			public void run()
			{
				// Converts the start index to ms; index 88200 at 44100 Hz stereo (waveFreq 88200)
				// gives 1000 ms.
				int startTimeMs = (int)((float)getPlayStartWaveIndex()*1000/waveFreq);
				wavePlayer=new WavePlayer(startTimeMs);
				int drawWaveInterval = 100;
				wavePlayerTimer = new Timer();
				// The first tick is immediate and later ones follow every 100 ms, with all of them
				// running on the timer's thread.
				wavePlayerTimer.schedule(wavePlayer, 0, drawWaveInterval);
				
				
				for(WavePanel wp:wavePanel)
				{
					wp.setPlayedRegionStart(startTimeMs);
				}

				try
				{
					// All samples from the play point to the end go to the device in one call on
					// this thread.
					audioDevice.write(wave, getPlayStartWaveIndex(), (wave.length-getPlayStartWaveIndex()));
				}
				catch (JavaLayerException e)
				{
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	public static LinkedList<SubtitleLabel> getSubtitleList()
	{
		return subtitleList;
	}

	public static JLabel getInfoLabel()
	{
		return infoLabel;
	}

	/**
	 * Returns the last zero-based page index. With 1000 columns and 6 rows 100 px wide, a page
	 * holds 600 columns, so the result is 1 and the label shows two pages. A zero width gives 1.
	 */
	public int getTotalPage()
	{
			int pagePixCount=wavePanel[0].getValidWidth()*dataRows;
		
		if(pagePixCount==0)
		{
			return 1;
		}
		return scaledWave.length/pagePixCount;
	}

	/**
	 * Once audio is loaded, every repaint refreshes the label as a one-based "current/total".
	 */
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		if(wave!=null)
		{
			totalPage = getTotalPage();
			pageLabel.setText((focusPage+1)+"/"+(totalPage+1));
		}
	}

	public static void main(String[] args) throws JavaLayerException, IOException, UnsupportedAudioFileException
	{
		EditUI ui=new EditUI("字幕編輯器 - ver.6");
		ui.setDefaultCloseOperation(EXIT_ON_CLOSE);
		ui.setSize(1024, 768);
		ui.setVisible(true);
	}






	/**
	 * A timer task that extends the played region on each tick and turns the page when playback
	 * passes its end.
	 */
	class WavePlayer extends TimerTask
	{
		int start;
		long end;
		boolean isPlayed=false;
		
		public WavePlayer(int start)
		{
			this.start=start;
		}
		
		public WavePlayer(int start,int end)
		{
			this.start=start;
			this.end=end;
		}
		
		public void run()
		{
			// The device position is ms since it was opened; adding the start offset gives the
			// absolute time, and the extra 100 ms reaches to the next tick.
			int positionMs = audioDevice.getPosition();
			
			int nextEndTimeMs = start + positionMs + 100;
			
			for(WavePanel wp:wavePanel)
			{
				// Only panels whose setPlayedRegionEnd does not return -1 are repainted.
				if(wp.setPlayedRegionEnd(nextEndTimeMs) != -1)
				{
					wp.repaint();
				}
			}
			
			// The page ends at wave index (focusPage+1)*dataRows*validWidth*zoom; with 6 rows 100
			// px wide and zoom 200, page 0 ends at index 120000.
			if ( nextEndTimeMs > TextPanel.getWaveIndexToMs( (focusPage + 1 ) * dataRows * wavePanel[0].getValidWidth()*zoom) )
				// next page.
				changeNextPage();
		}

		/**
		 * Clears the flag only; the ticks stop when the play button cancels wavePlayerTimer.
		 */
		public void stop()
		{
			isPlayed=false;
		}
	}
}
