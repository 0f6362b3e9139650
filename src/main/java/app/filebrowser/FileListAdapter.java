/*
 * Binds a file browser dialog's entries to RecyclerView rows with a type icon, a name and a
 * checkbox whose visibility depends on the selection mode. The adapter keeps its own list of the
 * entries, filled by the constructor or replace(). Row taps and checkbox changes are sent back to
 * the FileBrowserDialog set as listener, by casting the listener fields to that class. Checking a
 * row adds or removes its full path in the dialog's m_selectedFiles, tapping a folder extends the
 * dialog's path and reloads it, and tapping a file in single mode confirms it. Each handler
 * indexes both the adapter's list and the dialog's m_files by the same row position.
 */
package app.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.ocr_plate_demo.R;

import common.files.FileEntry;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	//-------------------------------------------------------------------------
	// Class.
	//-------------------------------------------------------------------------
	/** 条目点击监听器 */
	public interface ItemClickListener
	{
	
	}
	
	public class FileViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener
			, View.OnClickListener
	{
		public ImageView iconView = null;
		public TextView nameView = null;
		public CheckBox checkBox = null;
		
		public FileViewHolder(View itemView)
		{
			super(itemView);
			
			iconView = itemView.findViewById(R.id.dfmi_imageView);
			nameView = itemView.findViewById(R.id.dfmi_textView);
			checkBox = itemView.findViewById(R.id.dfmi_checkBox);
			// Only multi and folder modes need check events; in single mode the checkbox stays
			// invisible and onBindViewHolder never re-attaches this listener.
			if(mode == FileBrowserDialog.MODE_MULTI || mode == FileBrowserDialog.MODE_FOLDER
			)
			{
				checkBox.setOnCheckedChangeListener(this);
			}
			
			itemView.setOnClickListener(this);
		}
		
		/** 列表项的复选框状态监听器 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// In folder mode this unmarks every entry and redraws those rows before the current
			// one is marked, so at most one entry stays selected; e.g. with row 2 checked,
			// checking row 5 clears entry 2 and redraws row 2.
			clearChecked(FileListAdapter.this, true); // 在此刷新被选择项
			int index = getAdapterPosition();
			CopyOnWriteArrayList<FileEntry> files = FileListAdapter.this.files;
			// Marks the adapter's own copy of the entries, but the path is built from
			// fileManager.m_files at the same position, so both lists must share order.
			files.get(index).selected = isChecked;
			
			if(checkListener != null)
			{
				FileBrowserDialog fileManager = (FileBrowserDialog)checkListener;
				// Locking the dialog keeps the contains check and the add or remove on
				// m_selectedFiles together.
				synchronized(fileManager)
				{
					// 记录或移除该文件的完整路径
					FileEntry entry = fileManager.m_files.get(index);
					// Full path = m_rootPath + m_path + separator + name.
					StringBuilder builder = new StringBuilder(fileManager.m_rootPath);
					builder.append(fileManager.m_path);
					builder.append(File.separator);
					builder.append(entry.name);
					if(isChecked)
					{
						if(!fileManager.m_selectedFiles.contains(builder.toString()))
						{
							fileManager.m_selectedFiles.add(builder.toString());
						}
					}
					else if(fileManager.m_selectedFiles.contains(builder.toString()))
					{
						fileManager.m_selectedFiles.remove(builder.toString());
					}
				}
			}
		}
		
		/**
		 * clearChecked is called with notify false here, so entries it clears in folder mode are
		 * not redrawn until their rows are next bound.
		 */
		@Override
		public void onClick(View v)
		{
			// 清除所有选择项
			clearChecked(FileListAdapter.this, false);
			
			if(clickListener != null)
			{
				int index = getAdapterPosition();
				FileBrowserDialog fileManager = (FileBrowserDialog)clickListener;
				try
				{
					FileEntry entry = fileManager.m_files.get(index);
					int type = entry.type;
					// A file tap only acts in single mode; in multi and folder modes files are
					// chosen through their checkboxes. A folder tap navigates in every mode.
					if(type == FileBrowserDialog.FILE_TYPE_FILE && fileManager.m_mode == FileBrowserDialog.MODE_SINGLE)
					{
						// 选中该文件
						entry.selected = true;
						fileManager.confirmSelection();
					}
					else if(type == FileBrowserDialog.FILE_TYPE_FOLDER)
					{
						// 进入该文件夹
						String name = entry.name;
						// The folder name is added to m_path in place before reloading, so
						// the same StringBuffer holds the navigation state.
						fileManager.m_path.append("/");
						fileManager.m_path.append(name);
						fileManager.updatePathIndicator();
						fileManager.loadFiles();
						FileBrowserDialog.refresh(fileManager);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public interface CheckListener
	{
	}
	
	//-------------------------------------------------------------------------
	// Fields.
	//-------------------------------------------------------------------------
	public Context context = null;
	/**
	 * Decides which rows show a checkbox and whether check events are handled; set by the
	 * constructor.
	 */
	public int mode = FileBrowserDialog.MODE_SINGLE;
	public CopyOnWriteArrayList<FileEntry> files = new CopyOnWriteArrayList<>();
	public ItemClickListener clickListener = null; // 文件被点击监听器
	public CheckListener checkListener = null; // 复选框被点击监听器
	
	//-------------------------------------------------------------------------
	// Methods.
	//-------------------------------------------------------------------------
	public void setClickListener(ItemClickListener listener)
	{
		clickListener = listener;
	}
	
	public void setCheckListener(CheckListener listener)
	{
		checkListener = listener;
	}
	
	/** 用新的文件列表替换适配器数据并刷新 */
	public void replace(CopyOnWriteArrayList<FileEntry> files)
	{
		this.files.clear();
		this.files.addAll(files);
		notifyDataSetChanged();
	}
	
	/**
	 * Copies the given entries into this adapter's own list rather than keeping the caller's list.
	 */
	public FileListAdapter(Context context, CopyOnWriteArrayList<FileEntry> files, int mode)
	{
		this.context = context;
		this.files.clear();
		this.files.addAll(files);
		this.mode = mode;
	}
	
	@Override
	public int getItemCount()
	{
		return files.size();
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself, while parent still
		// supplies the layout parameters.
		View itemView = LayoutInflater.from(context).inflate(R.layout.dialog_file_manager_item, parent, false);
		FileViewHolder viewHolder = new FileViewHolder(itemView);
		
		return viewHolder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		FileViewHolder fileViewHolder = (FileViewHolder)viewHolder;
		FileEntry entry = files.get(position);
		if(entry.type == FileBrowserDialog.FILE_TYPE_FOLDER)
		{
			fileViewHolder.iconView.setImageResource(R.drawable.folder);
		}
		else
		{
			fileViewHolder.iconView.setImageResource(R.drawable.file);
		}
		fileViewHolder.nameView.setText(entry.name);
		// Folders in multi mode get an invisible checkbox and are forced unselected in the
		// adapter's list.
		if(mode == FileBrowserDialog.MODE_MULTI && entry.type == FileBrowserDialog.FILE_TYPE_FOLDER)
		{
			// 该模式下文件夹不能被选择
			entry.selected = false;
			// The listener is removed while the state is set, so binding a recycled row does not
			// run onCheckedChanged and change the dialog's selected paths.
			fileViewHolder.checkBox.setOnCheckedChangeListener(null);
			fileViewHolder.checkBox.setChecked(entry.selected);
			fileViewHolder.checkBox.setOnCheckedChangeListener(fileViewHolder);
			fileViewHolder.checkBox.setVisibility(View.INVISIBLE);
		}
		else
		{
			if(mode == FileBrowserDialog.MODE_FOLDER || mode == FileBrowserDialog.MODE_MULTI)
			{
				fileViewHolder.checkBox.setOnCheckedChangeListener(null);
				fileViewHolder.checkBox.setChecked(entry.selected);
				fileViewHolder.checkBox.setOnCheckedChangeListener(fileViewHolder);
				fileViewHolder.checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				fileViewHolder.checkBox.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Acts only in folder mode; in other modes it returns without change. With notify true, each
	 * cleared row is redrawn through notifyItemChanged.
	 */
	public static void clearChecked(FileListAdapter fileListAdapter, boolean notify)
	{
		if(fileListAdapter.mode == FileBrowserDialog.MODE_FOLDER)
		{
			// 在此清除所有选择项
			for(int i = 0; i < fileListAdapter.files.size(); i ++)
			{
				FileEntry fileEntry = fileListAdapter.files.get(i);
				if(fileEntry.selected)
				{
					fileEntry.selected = false;
					if(notify)
					{
						fileListAdapter.notifyItemChanged(i);
					}
				}
			}
		}
	}
}
