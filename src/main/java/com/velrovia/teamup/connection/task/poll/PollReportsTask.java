package com.velrovia.teamup.connection.task.poll;

public class PollReportsTask {
}
