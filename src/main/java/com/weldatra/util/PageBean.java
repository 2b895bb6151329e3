package com.weldatra.util;

/**
 * Paging arithmetic for a list view. Derived fields change only in recalcMatrix, which
 * setItemCount and setCurrentPage call. Set itemCountPerPage and pageCountPerBlock before those
 * two, since their own setters do not recalculate.
 */
public class PageBean {
	private int   itemCount = 0; // 경우에따라 결정되는 변수
	private int   itemCountPerPage = 20;  // 설정된 후 변하지 말 것( set 을 통해서)
	private int   pageCountPerBlock = 10;
	private int   pageCount = 0;
	private int   blockCount = 0;
	private int   firstPageOfBlock = 1; // 블럭의 첫페이지 1부터
	private int   firstItemOfPage = 0; // 현재 페이지의 첫아이템 index, 0부터
	private int   pageCountOfCurrentBlock = 0; // 현재블럭의 페이지 갯수 (값0을 허용)
	private int   itemCountOfCurrentPage = 0; // 현재 페이지의 아이템 갯수(마지막 페이지 예외)

	// 사용자 setting 값
	private int   currentPage = 1;  // 사용자 선택 1부터 시작

	// 기타
	private int   currentBlock = 0; // 현재 블럭index : 0부터
	private String navigateUrl = ""; // 기본 nowpage|nowblock 변수 제외
	private String pageDelimHtml = " &nbsp ";

	/**
		set parameter 후 권장수행
		장점) round off 관리됨, setter 에서 조정되는 변수최소화
	*/
	private void recalcMatrix() {
		// page
		pageCount = itemCount / itemCountPerPage;
		// Rounds up. For example, 45 items at 20 per page gives 2 remainder 5, so 3 pages.
		// itemCountPerPage and pageCountPerBlock must be non-zero or this divides by zero.
		if ( (itemCount % itemCountPerPage) > 0 )
			pageCount = pageCount + 1;
		// block 계산
		blockCount = pageCount / pageCountPerBlock;
		// For example, 3 pages at 10 per block gives 1 block. The last block holds pageCount %
		// pageCountPerBlock pages, here 3. Fewer items than one page gives no page links.
		if ( (pageCount % pageCountPerBlock) > 0)
			blockCount = blockCount + 1;

		// current block
		currentBlock = (currentPage-1) / pageCountPerBlock;
		// For example, page 13 at 10 per block gives block 1, whose first page is 11 and whose
		// first item index is 240. A page past the end gets an item count of 0, never a negative
		// one.
		firstPageOfBlock = (currentBlock*pageCountPerBlock) + 1;

		// 현재 페이지 첫아이템 index : 0부터
		firstItemOfPage = (currentPage-1)*itemCountPerPage;

		// 현재블럭의 페이지 계수 : 0허용하도록
		if ((currentBlock+1==blockCount) && ( (pageCount % pageCountPerBlock) !=0 ))
			 pageCountOfCurrentBlock = pageCount % pageCountPerBlock;
		else pageCountOfCurrentBlock = pageCountPerBlock;

		// 아이템이 한 페이지 분량 미만이면 페이지 표시 없음
		if (itemCount<itemCountPerPage)
			pageCountOfCurrentBlock = 0;

		// 현재페이지 아이템 갯수 : 마지막 페이지는 남은 갯수
		if (firstItemOfPage + itemCountPerPage>itemCount)
			itemCountOfCurrentPage = Math.max(0, itemCount - firstItemOfPage);
		else
			itemCountOfCurrentPage = itemCountPerPage;

	}

	//*****************************
	// get/ set
	// *****************************
	public int getItemCount() {
		return itemCount;
	}
	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
		recalcMatrix();
	}
	public int getPageCount() {
		return pageCount;
	}
	public int getBlockCount() {
		return blockCount;
	}
	public int getFirstPageOfBlock() {
		return firstPageOfBlock;
	}
	public int getFirstItemOfPage() {
		return firstItemOfPage;
	}
	/**
	 * Exclusive end index. For example, page 3 of 45 items gives 40 + 5 = 45.
	 */
	public int getLastItemOfPage() {
		// 현재페이지의 갯수가 계산되어서 들어감
		return firstItemOfPage + itemCountOfCurrentPage; // 기본값 +20
	}
	public int getCurrentBlock() {
		return currentBlock;
	}
	public int getItemCountOfCurrentPage() {
		return itemCountOfCurrentPage; // 기본값 = 20
	}
    public int getCurrentPage() {
    	return this.currentPage;
    }
    public void setCurrentPage(int currentPage) {
    	this.currentPage=currentPage;
    	recalcMatrix();
    }

	public boolean getHasPrevBlock() {
		if (currentBlock>0) return true;
		return false;
	}
	public boolean getHasNextBlock() {
		if (blockCount > currentBlock + 1)
			return true;
		return false;
	}
	public int getPageCountOfCurrentBlock() {
		return pageCountOfCurrentBlock ; // 현재 블럭의 페이지 수, Default 10개
	}

	// navigate bar
	public String getNavigateBarHTML() {
		StringBuffer htmlBuf = new StringBuffer();
		String url = "";

        // 이전 블럭
		if (currentBlock>0) {
			// Jumps to the first page of the previous block, e.g. page 11 from block 2.
			url = navigateUrl+"&amp;nowPage="+((currentBlock-1)*pageCountPerBlock+1)+"&amp;nowBlock="+(currentBlock-1);
			htmlBuf.append("<a href=\""+url+"\">이전</a>");
		}

        // 현재 블럭의 페이지 링크
		for (int i = 0; i < pageCountOfCurrentBlock; i++) {
			htmlBuf.append(pageDelimHtml);
			// The current page is shown bold without a link.
			if (currentPage == firstPageOfBlock + i) {
				htmlBuf.append("<b>" + (firstPageOfBlock + i) + "</b>");
			} else {
				url = navigateUrl+"&amp;nowPage="+(firstPageOfBlock+i)+"&amp;nowBlock="+currentBlock;
				htmlBuf.append("<a href=\""+url+"\">"+(firstPageOfBlock+i)+"</a>");
			}
		}

		// 다음 블럭
		if (blockCount > currentBlock + 1) {
			htmlBuf.append(pageDelimHtml);
			// Jumps to the first page of the next block.
			url = navigateUrl+"&amp;nowPage="+((currentBlock+1)*pageCountPerBlock+1)+"&amp;nowBlock="+(currentBlock+1);
			htmlBuf.append("<a href=\""+url+"\">다음</a>");
		}

		//result
		return htmlBuf.toString();

	}
	// pre-fix
	public String getNavigateUrl() {
		return navigateUrl;
	}
	public void setNavigateUrl(String navigateUrl) {
		this.navigateUrl = navigateUrl;
	}

	// 설정변수
	public int getItemCountPerPage() {
		return itemCountPerPage;
	}
	public void setItemCountPerPage(int itemCountPerPage) {
		this.itemCountPerPage = itemCountPerPage;
	}
	public String getPageDelimHtml() {
		return pageDelimHtml;
	}
	public void setPageDelimHtml(String pageDelimHtml) {
		this.pageDelimHtml = pageDelimHtml;
	}
	public int getPageCountPerBlock() {
		return pageCountPerBlock;
	}
	public void setPageCountPerBlock(int pageCountPerBlock) {
		this.pageCountPerBlock = pageCountPerBlock;
	}
}
