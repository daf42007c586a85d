/*
 * A singleton request that takes over replies meant for other requests. handleFirstToken checks a
 * reply's numeric values. It then either lets the original request finish, or holds that request
 * and sends the reply's first message text as a new request handled by this object. Text starting
 * with '|' turns on pipe mode; a later reply of the two-value 187 form is then sent on as request
 * 215 instead of being attached. process walks the result children: code 185 re-issues the held
 * request. lastToken and lastNode keep the held request between these calls, and the sent flags
 * mark which requests are done.
 */
package unnamed;

import java.util.Vector;

/**
 * 转化指令
 *
 */
public final class InstructionRewriter extends ServerRequest {
	/**
	 * Node of the held request, sent again by resumePending.
	 */
	private TxNode lastToken;
	private ServerRequest lastNode;
	private static InstructionRewriter instance;
	/**
	 * Messages of the last child process examined, in order.
	 */
	public Vector stackItems;
	public boolean pipeMode;

	static {
		InstructionRewriter.instance = null;
	}

	/** Its requests carry the device's identity like any other; no listener is told of them. */
	private InstructionRewriter() {
		super(null, AppInfo.getInstance());
	}

	public static InstructionRewriter getInstance() {
		return InstructionRewriter.instance;
	}

	/**
	 * Returns true when the reply is taken over. Two values with a second value of 187 either
	 * forward (pipe mode) or attach. Otherwise, at least two values and one message are needed.
	 * Parsing starts on first values 0 or 32 with 65 and 1 in the third and fourth places, or on 0
	 * followed by 210. Every other reply marks the original request sent and returns false.
	 */
	public final boolean handleFirstToken(final TxNode txNode, final ServerRequest serverRequest, final TxNode reply) {
		long thirdValue = -1L;
		long fourthValue = -1L;
		int valueCount;
		if ((valueCount = reply.getValueCount()) == 2 && reply.getValue(1) == 187L) {
			if (this.pipeMode) {
				this.parseSettings(reply);
				this.sent = false;
			} else {
				this.attachTo(txNode, serverRequest, reply);
			}
			return true;
		}
		if (valueCount >= 2 && reply.getMessageCount() >= 1) {
			final long firstValue = reply.getValue(0);
			final long secondValue = reply.getValue(1);
			// Exactly two values with a message, and not the 187 case, is declined.
			if (valueCount == 2) {
				serverRequest.sent = true;
				return false;
			}

			if (valueCount >= 4) {
				thirdValue = reply.getValue(2);
				fourthValue = reply.getValue(3);
			} else if (32L == firstValue && 47L == secondValue) {
				fourthValue = reply.getValue(2);
				thirdValue = 65L;
			}

			if ((firstValue == 0L || firstValue == 32L) && thirdValue == 65L && fourthValue == 1L) {
				this.beginParse(txNode, serverRequest, reply.getMessage(0));
				return true;
			}
			if (firstValue == 0L && secondValue == 210L) {

				this.beginParse(txNode, serverRequest, reply.getMessage(0));
				return true;
			}
			serverRequest.sent = true;
			return false;
		} else {
			serverRequest.sent = true;
			return false;
		}

	}

	/**
	 * 以'|'开头的文本进入管道模式
	 */
	private void beginParse(final TxNode txNode, final ServerRequest serverRequest, String substring) {
		this.lastToken = txNode;
		this.lastNode = serverRequest;
		this.lastNode.sent = false;
		// Only the first character decides the mode, and the '|' is removed before sending. For
		// example, "|abc" sends "abc" with pipeMode true.
		if (substring.charAt(0) == '|') {
			pipeMode = true;
			substring = substring.substring(1);
		} else {
			pipeMode = false;
		}
		parseText(substring);
	}

	private void parseText(final String s) {
		// A fresh node carries the text, and this object handles its reply.
		RequestManager.request(new TxNode(), this, s, 9999999);
	}

	/**
	 * 把节点作为215号请求发出
	 */
	private void parseSettings(final TxNode node) {
		sendRequest(215, null, new TxNode[] { node }, null, 0);
	}

	/**
	 * 重新发起挂起的请求
	 */
	private void resumePending() {
		// Does nothing until a request has been held.
		if (lastToken != null && lastNode != null) {
			lastNode.sent = true;
			sent = false;
			RequestManager.request(lastToken, lastNode);
		}
	}

	private void attachTo(final TxNode lastToken, final ServerRequest lastNode, final TxNode reply) {
		// A request from the rewriter itself is not held, so the original held request is kept.
		if (!(lastNode instanceof InstructionRewriter)) {
			this.lastToken = lastToken;
			this.lastNode = lastNode;
			(this.lastNode).sent = false;
		}
		this.sent = false;
	}

	/**
	 * Returns 5 for a null node. Otherwise it returns the result code of the last child examined;
	 * with no children it returns the previous code.
	 */
	public final int process(final TxNode txNode, final TxNode node2) {
		if (txNode == null) {
			return 5;
		}
		if (txNode.getChildCount() > 0) {
			for (int i = 0; i < txNode.getChildCount(); ++i) {
				final TxNode child;
				(child = txNode.getChild(i)).getFirstValue();
				final int command = child.getSecondValue();
				final int resultCode = child.getThirdValue();

				this.command = command;
				this.resultCode = resultCode;
				// Code 185 stops the loop and re-sends the held request.
				if (resultCode == 185) {
					this.resumePending();
					break;
				}
				// Command 215 ends the loop and clears this request's sent flag.
				if (this.command == 215) {
					this.sent = false;
					break;
				}
				// A new vector is built for each child, so only the last child examined keeps its
				// messages.
				this.stackItems = new Vector(child.getMessageCount());
				for (int j = 0; j < child.getMessageCount(); ++j) {
					this.stackItems.addElement(child.getMessage(j));
				}
				if (resultCode == 182) {
					if (child.getValueCount() > 3) {
						child.getValue(3);
					} else {
						child.getMessageCount();
					}
				}
			}
		}
		return this.resultCode;
	}
}
