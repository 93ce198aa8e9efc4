/*
 * Shows TaskInfo entries in a RecyclerView: each row inflates task_item, takes name, description
 * and reward amount as text, and has its image URL loaded by Glide into the logo view. Row clicks
 * go from the view holder to an optional OnItemClickListener, which receives the clicked view and
 * the adapter position.
 */
package com.drateto.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.drateto.app.Model.TaskInfo;
import com.drateto.app.R;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    private LayoutInflater inflater;
    private List<TaskInfo> tasks;
    private OnItemClickListener listener;
    Context context;

    public TaskAdapter(Context context, List<TaskInfo> tasks) {
        // The inflater is built once from the constructor's context and reused by every
        // onCreateViewHolder call.
        this.inflater = LayoutInflater.from(context);
        this.tasks = tasks;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public void onBindViewHolder(TaskAdapter.TaskViewHolder holder, int position) {

        holder.nameView.setText(tasks.get(position).getAppName());
        holder.descView.setText(tasks.get(position).getAppDescription());
        holder.coinsView.setText(tasks.get(position).getAppRewardAmount());
        // Glide loads the image asynchronously into logoView, tied to the lifecycle of the context
        // given to the constructor.
        Glide.with(context).load(tasks.get(position).getAppImageUrl()).into(holder.logoView);
    }

    @Override
    public TaskAdapter.TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(view);
    }

    public class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView logoView;
        private TextView nameView, descView, coinsView;

        TaskViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.app_name);
            descView = itemView.findViewById(R.id.desc);
            logoView = itemView.findViewById(R.id.app_logo);
            coinsView = itemView.findViewById(R.id.taskscoins);
            // The holder itself handles clicks, so each row gets its listener once at creation
            // rather than on every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView) {
            // Clicks before setOnItemClickListener is called, or after null is passed to it, are
            // ignored.
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout is
                // pending, so the listener must check it before indexing the list.
                listener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int viewPosition);
    }
}
